/*
 * Activity for a conversation between the current user and one other user. It builds an
 * order-independent chatID from the two object ids, fetches the other user, then loads every
 * Messages row for that chat oldest first, 100 at a time. Sending saves a Messages row and appends
 * it to the shared messagesArray that the adapter displays, then updates the Chats row and pushes
 * to the other user. The progress dialog spans the user fetch and all message pages, and is hidden
 * on the last page or on the first error.
 */
package com.welsario.app;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The conversation with one user (extra userID): lists and sends messages and keeps the Chats row current.
 */
public class Messages extends AppCompatActivity {

    // MESSAGES CLASS
    private static final String MESSAGES_CLASS_NAME = "Messages";
    private static final String MESSAGES_CHAT_ID = "chatID";
    private static final String MESSAGES_SENDER = "sender";
    private static final String MESSAGES_RECEIVER = "receiver";
    private static final String MESSAGES_MESSAGE = "message";
    private static final String MESSAGES_CREATED_AT = "createdAt";

    Context ctx = this;

    TextView titleTxt;
    Button backButton, sendButton;
    ListView messagesListView;
    EditText messageTxt;

    ParseUser otherUser;
    String chatID = "";
    /**
     * Filled by queryMessages and by sends; the adapter reads it directly, so every change must be
     * followed by notifyDataSetChanged.
     */
    List<ParseObject> messagesArray = new ArrayList<>();
    /**
     * Offset of the next page, advanced by 100 after each full page.
     */
    int skip = 0;
    MessagesAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messages);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Objects.requireNonNull(getSupportActionBar()).hide();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(Configurations.DARK_GREY));
        }

        // INIT VIEWS
        titleTxt = findViewById(R.id.msgTitleTxt);
        titleTxt.setTypeface(Configurations.popBold);
        backButton = findViewById(R.id.msgBackButton);
        messagesListView = findViewById(R.id.msgMessagesListView);
        messageTxt = findViewById(R.id.msgMessageTxt);
        messageTxt.setTypeface(Configurations.popRegular);
        sendButton = findViewById(R.id.msgSendButton);
        sendButton.setTypeface(Configurations.popBold);

        mAdapter = new MessagesAdapter(ctx);
        messagesListView.setAdapter(mAdapter);

        // GET THE OTHER USER, THEN THE MESSAGES
        String userID = getIntent().getExtras().getString("userID");
        final String myID = ParseUser.getCurrentUser().getObjectId();
        // The lower id goes first, so both users get the same value, e.g. ids "b7" and "a3" give
        // "a3b7" from either side.
        chatID = myID.compareTo(userID) < 0 ? myID + userID : userID + myID;

        Configurations.showHUD(ctx);
        ParseUser.getQuery().getInBackground(userID, new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (e == null) {
                    otherUser = user;
                    titleTxt.setText(otherUser.getString(Configurations.USER_FULLNAME));
                    // Messages are only loaded once the other user is known, and the dialog stays
                    // up until they are.
                    queryMessages();
                } else {
                    Configurations.hideHUD();
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });

        // SEND
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String text = messageTxt.getText().toString().trim();
                // Ignored until the other user has loaded, since the message and the push both
                // need otherUser.
                if (text.matches("") || otherUser == null) { return; }

                // Disabled during the save so a second tap cannot send the same text twice; it is
                // re-enabled whatever the outcome.
                sendButton.setEnabled(false);
                final ParseObject mObj = new ParseObject(MESSAGES_CLASS_NAME);
                mObj.put(MESSAGES_CHAT_ID, chatID);
                mObj.put(MESSAGES_SENDER, ParseUser.getCurrentUser());
                mObj.put(MESSAGES_RECEIVER, otherUser);
                mObj.put(MESSAGES_MESSAGE, text);
                mObj.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        sendButton.setEnabled(true);
                        if (e == null) {
                            messageTxt.setText("");
                            // Appended locally instead of reloaded; the save has set its
                            // createdAt, so its time shows straight away.
                            messagesArray.add(mObj);
                            mAdapter.notifyDataSetChanged();
                            // Scrolls to the new last row.
                            messagesListView.setSelection(messagesArray.size() - 1);
                            // The Chats row and the push are handled only after the message itself
                            // has saved.
                            updateChat(text);
                            // A chat push carries no buzz, hence the "" buzzID; the text is
                            // prefixed with the sender's full name, e.g. "Ana: hi".
                            Configurations.pushAndroid(otherUser, ParseUser.getCurrentUser().getString(Configurations.USER_FULLNAME) + ": " + text, "", "chat", ctx);
                        } else {
                            Configurations.simpleAlert(e.getMessage(), ctx);
                        }
                    }
                });
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    // QUERY MESSAGES, OLDEST FIRST
    void queryMessages() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(MESSAGES_CLASS_NAME);
        query.whereEqualTo(MESSAGES_CHAT_ID, chatID);
        query.orderByAscending(MESSAGES_CREATED_AT);
        // No limit is set, so each page uses Parse's default of 100 rows, the number the next
        // check depends on.
        query.setSkip(skip);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    messagesArray.addAll(objects);
                    // A full page means there may be more. With 250 messages the skips are 0, 100
                    // and 200 and the pages hold 100, 100 and 50. With exactly 200, a third query
                    // returns 0 rows and ends the paging.
                    if (objects.size() == 100) {
                        skip = skip + 100;
                        queryMessages();
                    } else {
                        Configurations.hideHUD();
                        // The list is refreshed once, after all pages have been loaded.
                        mAdapter.notifyDataSetChanged();
                        if (messagesArray.size() > 0) {
                            messagesListView.setSelection(messagesArray.size() - 1);
                        }
                    }
                } else {
                    Configurations.hideHUD();
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }


    // KEEP THE CHATS ROW CURRENT: me the sender, the other user the receiver with one more unread message
    void updateChat(final String text) {
        // Finds the chat's summary row, or creates one. The other user is always stored as
        // receiver, with the unread count of that receiver's messages.
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configurations.CHATS_CLASS_NAME);
        query.whereEqualTo(Configurations.CHATS_ID, chatID);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e != null) {
                    Configurations.simpleAlert(e.getMessage(), ctx);
                    return;
                }
                ParseObject chatObj;
                int unreadMessages = 1;
                // Only the first match is used if several rows share the chatID.
                if (objects.size() > 0) {
                    chatObj = objects.get(0);
                    ParseUser receiver = chatObj.getParseUser(Configurations.CHATS_RECEIVER);
                    // The count carries on only when the other user was already the receiver: 2
                    // unread becomes 3. If the other user sent last, the count restarts at 1.
                    if (receiver != null && receiver.getObjectId().matches(otherUser.getObjectId())) {
                        unreadMessages = chatObj.getInt(Configurations.CHATS_UNREAD_MESSAGES) + 1;
                    }
                } else {
                    chatObj = new ParseObject(Configurations.CHATS_CLASS_NAME);
                }
                chatObj.put(Configurations.CHATS_ID, chatID);
                chatObj.put(Configurations.CHATS_SENDER, ParseUser.getCurrentUser());
                chatObj.put(Configurations.CHATS_RECEIVER, otherUser);
                chatObj.put(Configurations.CHATS_LAST_MESSAGE, text);
                chatObj.put(Configurations.CHATS_UNREAD_MESSAGES, unreadMessages);
                // Each new message resets deletedBy to an empty list.
                chatObj.put(Configurations.CHATS_DELETED_BY, new ArrayList<String>());
                chatObj.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) { Configurations.simpleAlert(e.getMessage(), ctx); }
                    }
                });
            }
        });
    }


    // MESSAGES LIST: mine on the right, theirs on the left
    class MessagesAdapter extends BaseAdapter {
        /**
         * Rows are recycled, so every call sets text, gravity and color again rather than relying
         * on a fresh view.
         */
        private Context context;

        MessagesAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return messagesArray.size();
        }

        @Override
        public Object getItem(int i) {
            return messagesArray.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.cell_message, null);
            }
            TextView messTxt = view.findViewById(R.id.cmMessageTxt);
            messTxt.setTypeface(Configurations.popRegular);
            TextView dateTxt = view.findViewById(R.id.cmDateTxt);
            dateTxt.setTypeface(Configurations.popRegular);

            ParseObject mObj = messagesArray.get(i);
            messTxt.setText(mObj.getString(MESSAGES_MESSAGE));
            // A message without createdAt shows an empty date instead of failing.
            dateTxt.setText(mObj.getCreatedAt() != null ? Configurations.timeAgoSinceDate(mObj.getCreatedAt()) : "");

            ParseUser sender = mObj.getParseUser(MESSAGES_SENDER);
            // A row with no sender counts as theirs and is aligned to the start.
            boolean isMine = sender != null && sender.getObjectId().matches(ParseUser.getCurrentUser().getObjectId());
            int gravity = isMine ? Gravity.END : Gravity.START;
            messTxt.setGravity(gravity);
            dateTxt.setGravity(gravity);
            // Both alignment and color come from isMine: the main color for my messages, dark grey
            // for theirs.
            messTxt.setTextColor(Color.parseColor(isMine ? Configurations.MAIN_COLOR : Configurations.DARK_GREY));

            return view;
        }
    }
}
