/*
 * Composes a short text post (a record in the Parse buzz class) with optional media and location,
 * and saves it as a new post, a reply, or a draft. onCreate wires the views and, when an objectID
 * extra is passed, loads that post either to edit it as a draft or to show what is being replied
 * to. Media state is shared between imagesArray, videoURI and the static Configurations.fileType
 * and Configurations.gifName: the picker results, onStart, showBuzzDraft and the remove buttons
 * set these, and postBuzz reads them to decide which image, video or GIF fields to write. postBuzz
 * checks the text, fills the object, saves it, then fills in the blocked-by list and, after one
 * second, reports points and closes the screen.
 */
package com.welsario.app;

import android.Manifest;
import android.actionsheet.demo.com.khoiron.actionsheetiosforandroid.ActionSheet;
import android.actionsheet.demo.com.khoiron.actionsheetiosforandroid.Interface.ActionSheetCallBack;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Also the LocationListener for its own location requests, so removeUpdates(this) in
 * onLocationChanged, onDestroy and the location toggle detaches this activity.
 */
public class PostBuzz extends AppCompatActivity implements LocationListener {
    /**
     * The activity itself, kept for dialogs, action sheets, Glide, adapters and intents created
     * inside anonymous listeners.
     */
    Context ctx = this;
    /**
     * Read from the extras; when true, postBuzz creates a new object that points at buzzObj, bumps
     * buzzObj's reply count and sends a push after a successful save.
     */
    boolean isBuzzReply = false;
    /**
     * The post named by the objectID extra: for a draft it becomes the very object that postBuzz
     * saves, and for a reply it is the parent being answered. It stays null on a fresh post.
     */
    ParseObject buzzObj;
    /**
     * Bitmaps shown in the preview strip. For images each one becomes image1..imageN on save. For
     * a video it holds the single thumbnail, which ends up as image1.
     */
    List<Bitmap> imagesArray = new ArrayList<>();
    /**
     * Comes from the extras but is overwritten before every postBuzz call: false by the post
     * button, true by the Save Draft action.
     */
    boolean isDraft = false;
    /**
     * Toggle state of the location button only; what is actually saved is currentLocation.
     */
    boolean isLocation = false;
    /**
     * When non-null, postBuzz writes it as a geo point; when null, the location field is removed.
     */
    Location currentLocation;
    /**
     * Created only in getCurrentLocation, so every removeUpdates call first checks it for null.
     */
    LocationManager locationManager;
    /**
     * Latest mention search results, replaced by each query and read by the adapter and the click
     * handler.
     */
    List<ParseUser> usersArray = new ArrayList<>();
    /**
     * Camera output file; onActivityResult reads its path again to get the EXIF orientation, so it
     * must survive until the result arrives.
     */
    File file;
    Uri imageURI;
    /**
     * Request codes for startActivityForResult, compared again in onActivityResult to tell the
     * four pickers apart.
     */
    int CAMERA = 0;
    int GALLERY = 1;
    int VIDEO_CAMERA = 2;
    int VIDEO_GALLERY = 3;
    RelativeLayout toolbarView;
    TextView replyingToTxt, charsCountTxt, locationTxt;
    Button dismissButton, buzzButton, locationButton, cancelSearchButton, addPhotosVideoButt, addGifButt, playVideoButton, removeGifButt;
    Button hashtagButton, mentionButton;
    CircleImageView avatarImg;
    EmojiEditText buzzTxt;
    ToggleButton emojibtn;
    EditText searchEditText;
    HorizontalScrollView imagesVideoScrollView;
    ListView usersListView;
    RelativeLayout usersView;
    ImageView locationIcon;
    GifImageView gifImage;
    LinearLayout imagesLayout;
    /**
     * File path of the picked video from MediaStore, or null when the provider exposes no path; it
     * selects how the thumbnail is made.
     */
    String videoPath = null;
    /**
     * Either a local content Uri of a newly picked video or the http(s) URL of a draft's stored
     * video. postBuzz branches on this scheme to decide whether to re-upload.
     */
    Uri videoURI = null;
    /**
     * The draft's existing video file, saved back unchanged when videoURI still holds its server
     * URL.
     */
    ParseFile draftVideo = null;
    private SharedPreferences userSituationId;
    /**
     * Read once in onCreate from private preferences, with "" when nothing was stored, and used
     * only to build the points URL.
     */
    private String userId;

    @Override
    protected void onStart() {
        // Runs on every return to this screen, including after GifsList closes. This is how a GIF
        // chosen there reaches the preview.
        super.onStart();

        Log.i(Configurations.TAG, "onStart - FILE TYPE: " + Configurations.fileType);
        Log.i(Configurations.TAG, "onStart - GIF NAME: " + Configurations.gifName);
        Log.i(Configurations.TAG, "onStart - VIDEO URI: " + videoURI);

        // String.matches needs the whole string to fit the pattern, so this is a plain equality
        // test against "gif". Likewise matches("") is true only for the empty string.
        if (Configurations.fileType.matches("gif")) {
            if (!Configurations.gifName.matches("")) {
                // A GIF replaces any picked images or video: the bitmaps, the video Uri and the
                // strip are all cleared before the drawable is shown.
                imagesArray = new ArrayList<>();
                videoURI = null;
                imagesLayout.removeAllViews();
                // The GIF is a bundled drawable looked up by its resource name; getIdentifier
                // returns 0 when no such name exists.
                int gifResId = getResources().getIdentifier(Configurations.gifName, "drawable", getPackageName());
                try {
                    GifDrawable gifDrawable = new GifDrawable(getResources(), gifResId);
                    gifImage.setImageDrawable(gifDrawable);

                    gifImage.setVisibility(View.VISIBLE);
                    removeGifButt.setVisibility(View.VISIBLE);
                    playVideoButton.setVisibility(View.INVISIBLE);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before setContentView so the EmojiEditText inflated from the layout already
        // has an emoji provider.
        EmojiManager.install(new GoogleEmojiProvider());

        setContentView(R.layout.post_buzz);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // requireNonNull throws if the theme supplies no action bar, instead of failing later on
        // hide().
        Objects.requireNonNull(getSupportActionBar()).hide();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(Color.parseColor(Configurations.DARK_GREY));
        }

        // Grab the User Id from the shared preferences
        userSituationId = getSharedPreferences("userId", Context.MODE_PRIVATE);
        // The stored id ends up in the points URL. When nothing was saved, the default "" leaves
        // that path segment empty.
        userId = userSituationId.getString("userId", "");

        replyingToTxt = findViewById(R.id.pbReplyingToTxt);
        replyingToTxt.setTypeface(Configurations.popRegular);
        charsCountTxt = findViewById(R.id.pbCharsCountTxt);
        charsCountTxt.setTypeface(Configurations.popRegular);
        locationTxt = findViewById(R.id.pbLocationTxt);
        locationTxt.setTypeface(Configurations.popRegular);
        dismissButton = findViewById(R.id.pbDismissButton);
        buzzButton = findViewById(R.id.pbBuzzButton);
        buzzButton.setTypeface(Configurations.popBold);
        locationButton = findViewById(R.id.pbLocationButt);
        cancelSearchButton = findViewById(R.id.pbCancelSearchButton);
        cancelSearchButton.setTypeface(Configurations.popRegular);
        addPhotosVideoButt = findViewById(R.id.pbAddPhotosVideoButt);
        addGifButt = findViewById(R.id.pbAddGifButt);
        hashtagButton = findViewById(R.id.pbHashtagButton);
        mentionButton = findViewById(R.id.pbMentionButton);
        avatarImg = findViewById(R.id.pbAvatarImg);
        buzzTxt = findViewById(R.id.pbBuzzTxt);
        emojibtn = findViewById(R.id.pbemojiButt);
        buzzTxt.setTypeface(Configurations.popRegular);
        searchEditText = findViewById(R.id.pbSearchEditText);
        searchEditText.setTypeface(Configurations.popRegular);
        toolbarView = findViewById(R.id.pbToolbarView);
        usersView = findViewById(R.id.pbUsersView);
        imagesVideoScrollView = findViewById(R.id.pbImagesVideoScrollView);
        locationIcon = findViewById(R.id.pbLocationIcon);
        usersListView = findViewById(R.id.pbUsersListView);
        gifImage = findViewById(R.id.pbGifImage);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) gifImage.setClipToOutline(true);
        removeGifButt = findViewById(R.id.pbRemoveGifButt);
        imagesLayout = findViewById(R.id.pbImagesLayout);
        playVideoButton = findViewById(R.id.pbPlayVideoButton);

        // Loads the signed-in user's avatar into the header image.
        Configurations.getParseImage(ParseUser.getCurrentUser(), Configurations.USER_AVATAR, avatarImg);

        // Start state with no media, mentions or location shown. onStart, showBuzzDraft and
        // showCityState reveal these parts as data arrives.
        gifImage.setVisibility(View.INVISIBLE);
        removeGifButt.setVisibility(View.INVISIBLE);
        usersView.setVisibility(View.INVISIBLE);
        locationIcon.setVisibility(View.INVISIBLE);
        locationTxt.setVisibility(View.INVISIBLE);

        playVideoButton.setVisibility(View.INVISIBLE);

        // The popup is anchored to the root view and types into buzzTxt. The toggle's checked
        // state opens it, and unchecking dismisses it.
        EmojiPopup emojiPopup = EmojiPopup.Builder.fromRootView(findViewById(R.id.root))
                .build(buzzTxt);
        emojibtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    emojiPopup.toggle();
                }else {
                    emojiPopup.dismiss();
                }
            }
        });

        // IF BUZZ OBJ WAS PASSED (TO SEE DRAFT OR IF IS A BUZZ REPLY):
        Bundle extras = getIntent().getExtras();
        // No extras means a fresh post, so buzzObj stays null and postBuzz creates a new object.
        if (extras != null) {

            String objectID = extras.getString("objectID");
            Log.i(Configurations.TAG, "buzzObj ObjID: " + objectID);
            isBuzzReply = extras.getBoolean("isBuzzReply");
            isDraft = extras.getBoolean("isDraft");
            Log.i(Configurations.TAG, "onCreate - IS BUZZ REPLY: " + isBuzzReply);
            Log.i(Configurations.TAG, "onCreate - IS DRAFT: " + isDraft);

            // Builds a reference by id, then fetchIfNeeded blocks until its fields are loaded, so
            // showBuzzDraft and the reply label can read them right away. A ParseException only
            // shows an alert.
            buzzObj = ParseObject.createWithoutData(Configurations.BUZZ_CLASS_NAME, objectID);
            try {
                ParseObject parseObject = buzzObj.fetchIfNeeded();
                parseObject.getParseObject(Configurations.BUZZ_CLASS_NAME);
                // A passed object that is not a reply is treated as a draft to edit.
                if (!isBuzzReply) {
                    showBuzzDraft();
                } else {
                    // if Buzz Reply, show what you are replying to:
                    Objects.requireNonNull(buzzObj.getParseUser(Configurations.BUZZ_USER_POINTER)).fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                        public void done(ParseUser object, ParseException e) {
                            if (e == null) {
                                replyingToTxt.setText("Replying to @" + object.getString(Configurations.USER_USERNAME));
                            } else {
                                Configurations.simpleAlert(e.getMessage(), ctx);
                            }
                        }
                    });
                }
            } catch (ParseException e) {
                Configurations.simpleAlert(e.getMessage(), ctx);
            }
        }


        // Watches each edit of the post text: blocked-word check, newline stripping, the character
        // counter and the length filter, in that order.
        buzzTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Lowercased first so the word list matches in any case, e.g. "Money" and "MONEY"
                // both hit.
                String string = s.toString().toLowerCase();
                //Check for banned words, anywhere in the text
                if (string.matches("(?s).*\\b(earn|earning|money|wallet|wraud|withdraw|nigeria|scam)\\b.*")) {
                    buzzTxt.setError("Error Come!");
                    buzzTxt.requestFocus();
                    return;
                }

                // Check for new line
                if (s.length() > 0 && s.subSequence(s.length() - 1, s.length()).toString().equalsIgnoreCase("\n")) {
                    String textWithoutNewLines = buzzTxt.getText().toString().replace("\n", "");
                    // prevent new line
                    buzzTxt.setText(textWithoutNewLines);
                    buzzTxt.setSelection(buzzTxt.getText().length());

                }


                // The shared limit is reset to 260 on every edit; postBuzz compares the trimmed
                // text against this same value.
                Configurations.MAX_CHARACTERS_FOR_BUZZ = 260;
                int num = s.length();
                charsCountTxt.setText(num + "/" + Configurations.MAX_CHARACTERS_FOR_BUZZ);
                // Turns red within 10 characters of the limit: 249 chars stay black and 250/260
                // turns red.
                if (num >= (Configurations.MAX_CHARACTERS_FOR_BUZZ - 10)) {
                    charsCountTxt.setTextColor(Color.RED);
                } else {
                    charsCountTxt.setTextColor(Color.BLACK);
                }
                // A LengthFilter makes the field refuse input past the limit. It is re-installed
                // on every change, so it always uses the current limit.
                InputFilter[] fArray = new InputFilter[1];
                fArray[0] = new InputFilter.LengthFilter(Configurations.MAX_CHARACTERS_FOR_BUZZ);
                buzzTxt.setFilters(fArray);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Repeats the blocked-word check after the edit lands, so the error shows again
                // when setText from the newline stripping replaced the text.
                String string = s.toString().toLowerCase();
                //Check for banned words, anywhere in the text
                if (string.matches("(?s).*\\b(earn|earning|money|wallet|wraud|withdraw|nigeria|scam)\\b.*")) {
                    buzzTxt.setError("Error Come!");
                    buzzTxt.requestFocus();
                }
            }
        });

        hashtagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inserts "#" at the cursor position rather than appending it.
                buzzTxt.getText().insert(buzzTxt.getSelectionStart(), "#");
            }
        });
        mentionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the mention search panel; results appear only once searchEditText has
                // text.
                usersView.setVisibility(View.VISIBLE);
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A query is made only for non-empty text, so clearing the field keeps the
                // previous results in the list.
                if (!searchEditText.getText().toString().matches("")) queryUsers();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        cancelSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the field fires its watcher, but empty text makes no query. The panel
                // closes and the keyboard returns to the post text.
                searchEditText.setText("");
                usersView.setVisibility(View.INVISIBLE);
                showKeyboard();
            }
        });
        addPhotosVideoButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkPermissions asks for any missing permissions and returns false, so the user
                // must tap again after granting them.
                if (checkPermissions()) {
                    // The sheet opens only while fewer than four bitmaps are held, e.g. with 3
                    // images one more may be added and with 4 the alert shows instead.
                    if (imagesArray.size() < 4) {
                        List<String> list = new ArrayList<>();
                        list.add("Take a picture");
                        list.add("Pick from Gallery");
                        list.add("Take a Video");
                        list.add("Choose a Video");

                        new ActionSheet(ctx, list).setTitle("Select Photo or Video").setCancelTitle("Cancel").setColorTitle(Color.parseColor(Configurations.DARK_GREY)).setColorTitleCancel(Color.parseColor(Configurations.MAIN_COLOR)).setColorData(Color.parseColor(Configurations.DARK_GREY)).create(new ActionSheetCallBack() {
                            @Override
                            public void data(String data, int pos) {
                                // The positions follow the order of the list above: 0 camera
                                // photo, 1 gallery photo, 2 camera video, 3 gallery video.
                                switch (pos) {
                                    case 0:
                                        openCamera();
                                        break;
                                    case 1:
                                        openGallery();
                                        break;
                                    case 2:
                                        openVideoCamera();
                                        break;
                                    case 3:
                                        openVideoGallery();
                                        break;
                                }
                            }
                        });
                    } else
                        Configurations.simpleAlert("You can upload up to 4 images only!", ctx);
                }
            }
        });
        addGifButt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the GIF list. When this screen comes back, onStart reads
                // Configurations.fileType and gifName to show the chosen GIF.
                startActivity(new Intent(ctx, GifsList.class));
            }
        });
        removeGifButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the shared media state, so postBuzz takes its empty-fileType branch and
                // strips every media field from the object.
                imagesArray = new ArrayList<>();
                Configurations.fileType = "";
                Configurations.gifName = "";

                gifImage.setVisibility(View.INVISIBLE);
                removeGifButt.setVisibility(View.INVISIBLE);
                playVideoButton.setVisibility(View.INVISIBLE);
            }
        });

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the flag. If checkPermissions returns false, the flag is still
                // true with no location fetched, so the next tap takes the "off" branch.
                isLocation = !isLocation;
                Log.i(Configurations.TAG, "IS LOCATION: " + isLocation);
                if (isLocation) {
                    if (checkPermissions()) getCurrentLocation();
                } else {
                    // Turning off stops pending updates and nulls currentLocation, so postBuzz
                    // removes the saved location.
                    if (locationManager != null) locationManager.removeUpdates(PostBuzz.this);
                    currentLocation = null;
                    locationTxt.setVisibility(View.INVISIBLE);
                    locationIcon.setVisibility(View.INVISIBLE);
                    locationTxt.setText("");

                    locationButton.setBackgroundResource(R.drawable.location_butt);
                }
            }
        });
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text closes at once; otherwise the user chooses between discarding and
                // saving a draft.
                if (buzzTxt.getText().toString().matches("")) {
                    dismissScreen();
                } else {
                    List<String> list = new ArrayList<>();
                    list.add("Discard");
                    list.add("Save Draft");

                    new ActionSheet(ctx, list).setTitle("Select option").setCancelTitle("Cancel").setColorTitle(Color.parseColor(Configurations.DARK_GREY)).setColorTitleCancel(Color.parseColor(Configurations.MAIN_COLOR)).setColorData(Color.parseColor(Configurations.DARK_GREY)).create(new ActionSheetCallBack() {
                        @Override
                        public void data(String data, int pos) {
                            switch (pos) {
                                case 0:
                                    dismissScreen();
                                    break;
                                case 1:
                                    // Saving a draft goes through the same postBuzz checks, so
                                    // text outside the length range cannot be saved as a draft
                                    // either.
                                    isDraft = true;
                                    postBuzz();
                                    break;
                            }
                        }
                    });
                }
            }
        });
        buzzButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Publishing always clears the draft flag, including for a post opened from a
                // draft.
                isDraft = false;
                postBuzz();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so the system back action never closes this screen. It closes
        // through dismissScreen, either from the dismiss button or after a save.
        return;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches this listener so a pending location request does not outlive the activity.
        if (locationManager != null) locationManager.removeUpdates(this);
    }

    void dismissScreen() {
        // Hides the shared progress HUD left open by postBuzz and re-enables the post button
        // before leaving.
        if (Configurations.hud.isShowing()) {
            Configurations.hideHUD();
            buzzButton.setEnabled(true);
        }

        dismissBuzzKeyboard();
        // The media statics outlive this activity, so they are cleared here. Otherwise a later
        // open of the screen would reshow the old GIF in onStart.
        Configurations.fileType = "";
        Configurations.gifName = "";
        finish();
    }

    void showBuzzDraft() {
        // Restores a draft's text, location and media from the fetched buzzObj.
        buzzTxt.setText(buzzObj.getString(Configurations.BUZZ_TEXT));
        if (buzzObj.get(Configurations.BUZZ_LOCATION) != null) {
            ParseGeoPoint buzzGeoPoint = buzzObj.getParseGeoPoint(Configurations.BUZZ_LOCATION);
            // The provider name is only a label; only the coordinates are used by showCityState
            // and postBuzz.
            currentLocation = new Location("provider");
            currentLocation.setLatitude(buzzGeoPoint.getLatitude());
            currentLocation.setLongitude(buzzGeoPoint.getLongitude());

            // Marks location as on, so the next tap of the location button clears it.
            isLocation = true;
            showCityState();
        }

        // The stored file type becomes the shared media state, so a later postBuzz writes the same
        // kind of media back.
        Configurations.fileType = buzzObj.getString(Configurations.BUZZ_FILE_TYPE);
        Log.i(Configurations.TAG, "FILE TYPE - ON SHOW DRAFT: " + Configurations.fileType);
        switch (Configurations.fileType) {
            case "image":
                // Each imageN file downloads in the background and is appended when it finishes,
                // so the strip follows download completion order and is rebuilt after each one.
                int numOfImages = buzzObj.getInt(Configurations.BUZZ_IMAGES);
                for (int i = 0; i < numOfImages; i++) {
                    int pos = i + 1;
                    String imgStr = "image" + pos;
                    if (buzzObj.get(imgStr) != null) {
                        buzzObj.getParseFile(imgStr).getDataInBackground(new GetDataCallback() {
                            @Override
                            public void done(byte[] data, ParseException e) {
                                if (e == null) {
                                    Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                                    if (bmp != null) {
                                        imagesArray.add(bmp);
                                        setImagesVideoScrollView();
                                    }
                                }
                            }
                        });
                    }
                }
                break;
            case "video":
                ParseFile file = buzzObj.getParseFile(Configurations.BUZZ_VIDEO);
                // Keeps the server URL with its http(s) scheme, so postBuzz recognises the video
                // as already uploaded and reuses draftVideo.
                videoURI = Uri.parse(file.getUrl());
                draftVideo = file;
                Log.i(Configurations.TAG, "VIDEO URI - FROM DRAFT: " + videoURI);

                // A video post keeps its thumbnail in image1. Loading it fills imagesArray with
                // one bitmap, and the strip then shows the play button because fileType is
                // "video".
                buzzObj.getParseFile(Configurations.BUZZ_IMAGE1).getDataInBackground(new GetDataCallback() {
                    @Override
                    public void done(byte[] data, ParseException e) {
                        if (e == null) {
                            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                            if (bmp != null) {
                                imagesArray.add(bmp);
                                setImagesVideoScrollView();
                            }
                        }
                    }
                });
                break;
            case "gif":

                // A draft GIF is drawn by Glide from the bundled drawable named in the post.
                // Configurations.gifName is not set here, which is why postBuzz keeps an existing
                // object's stored GIF name.
                imagesLayout.removeAllViews();

                gifImage.setVisibility(View.VISIBLE);
                removeGifButt.setVisibility(View.VISIBLE);

                String gifName = buzzObj.getString(Configurations.BUZZ_GIF_NAME);
                int gifResId = getResources().getIdentifier(gifName, "drawable", getPackageName());
                RequestBuilder<?> requestBuilder = Glide.with(ctx).load(gifResId).centerCrop();
                requestBuilder.into(gifImage);

                break;
        }
    }

    void postBuzz() {
        // Length rules apply to the trimmed text: 44 characters is rejected, 45 passes, and
        // anything over MAX_CHARACTERS_FOR_BUZZ (260 once onCreate's watcher has run) is rejected.
        String buzzText = buzzTxt.getText().toString().trim();
        if (buzzText.isEmpty() || buzzText.length() < 45) {
            buzzTxt.setError("SPAM! Your Welsario is below 50 characters. Your account might be At Risk");
            buzzTxt.requestFocus();
            return;
        } else if (buzzText.length() > Configurations.MAX_CHARACTERS_FOR_BUZZ) {
            buzzTxt.setError("SPAM! Your Welsario is Greater than 260 characters. Your account might be At Risk");
            buzzTxt.requestFocus();
            return;
        }

        if (buzzTxt.getText().toString().matches("")) {
            Configurations.simpleAlert("Please type something!", ctx);
        } else {
            // Shows the HUD and disables the post button to block a second submit; every failure
            // path below hides the HUD and re-enables the button.
            Configurations.showHUD(ctx);
            buzzButton.setEnabled(false);

            ParseUser currentUser = new ParseUser();
            try {
                // A blocking fetch refreshes the user's stored lists, because followers,
                // collections and muted-by are copied from it into the post below.
                currentUser = ParseUser.getCurrentUser().fetch();
            } catch (ParseException e1) {
                Configurations.hideHUD();
                buzzButton.setEnabled(true);
                Configurations.simpleAlert(e1.getMessage(), ctx);
                return;
            }
            final ParseUser currUser = currentUser;

            // A fresh object is the default. A reply stays a new object that points at buzzObj,
            // while a draft edit reuses buzzObj itself so the same record is overwritten.
            ParseObject bObj = new ParseObject(Configurations.BUZZ_CLASS_NAME);
            if (buzzObj != null) {
                Log.i(Configurations.TAG, "BUZZ OBJ ID: " + buzzObj.getObjectId());
                if (isBuzzReply) {
                    bObj.put(Configurations.BUZZ_REPLY_TO, buzzObj);
                    buzzObj.increment(Configurations.BUZZ_REPLIES, 1);
                } else {
                    bObj = buzzObj;
                }
            }

            // The untrimmed text is stored, while the length checks above used the trimmed copy.
            String text = buzzTxt.getText().toString();
            bObj.put(Configurations.BUZZ_TEXT, text);
            bObj.put(Configurations.BUZZ_USER_POINTER, currentUser);

            // Keywords come from commas removed, lowercasing and splitting on single spaces.
            // "Hello, World  now" gives ["hello", "world", "", "now"], since two spaces leave an
            // empty entry.
            text = text.replace(",", "").toLowerCase();
            String[] separated = text.split(" ");
            List<String> keywords = new ArrayList<>(Arrays.asList(separated));
            bObj.put(Configurations.BUZZ_KEYWORDS, keywords);

            // Reaction lists and counters are reset on every save, including when a draft is
            // reused as the saved object.
            bObj.put(Configurations.BUZZ_REBUZZED_BY, Configurations.empty);
            bObj.put(Configurations.BUZZ_BOOKMARKED_BY, Configurations.empty);
            bObj.put(Configurations.BUZZ_LIKED_BY, Configurations.empty);
            bObj.put(Configurations.BUZZ_REPORTED_BY, Configurations.empty);

            bObj.put(Configurations.BUZZ_REPLIES, 0);
            bObj.put(Configurations.BUZZ_LIKES, 0);
            bObj.put(Configurations.BUZZ_REBUZZES, 0);

            bObj.put(Configurations.BUZZ_IS_PINNED, false);

            if (currentLocation != null) {
                ParseGeoPoint geoPoint = new ParseGeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
                bObj.put(Configurations.BUZZ_LOCATION, geoPoint);
            } else {
                bObj.remove(Configurations.BUZZ_LOCATION);
            }

            // Copies the author's collection ids onto the post, so the post carries them when
            // saved.
            List<String> myCollectionsIds = currentUser.getList(Configurations.USER_IN_COLLECTIONS);
            List<String> collections = new ArrayList<>(myCollectionsIds);
            bObj.put(Configurations.BUZZ_IN_COLLECTIONS, collections);

            Log.i(Configurations.TAG, "fileType: " + Configurations.fileType);
            Log.i(Configurations.TAG, "isDraft: " + isDraft);
            Log.i(Configurations.TAG, "imagesArray: " + imagesArray.size());
            Log.i(Configurations.TAG, "gifName: " + Configurations.gifName);
            Log.i(Configurations.TAG, "isLocation: " + isLocation);
            if (currentLocation != null) Log.i(Configurations.TAG, "currentLocation: " + currentLocation.getLatitude());
            else Log.i(Configurations.TAG, "currentLocation: null");

            // Runs whenever bitmaps are held outside GIF mode, which includes a video's single
            // thumbnail. The video branch below must run after it, to put the video back, set
            // fileType to "video" and drop image2 to image4.
            if (imagesArray.size() != 0 && !Configurations.fileType.matches("gif")) {
                for (int i = 0; i < imagesArray.size(); i++) {
                    int pos = i + 1;
                    Log.i(Configurations.TAG, "image" + pos);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Each bitmap is stored as a JPEG at quality 100 under image1, image2 and so
                    // on, in list order.
                    imagesArray.get(i).compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray = stream.toByteArray();

                    ParseFile parseFile = new ParseFile("image.jpg", byteArray);
                    bObj.put("image" + pos, parseFile);
                }
                bObj.put(Configurations.BUZZ_IMAGES, imagesArray.size());
                bObj.put(Configurations.BUZZ_FILE_TYPE, "image");
                bObj.put(Configurations.BUZZ_HAS_MEDIA, true);

                bObj.remove(Configurations.BUZZ_GIF_NAME);
                bObj.remove(Configurations.BUZZ_VIDEO);
            }

            if (Configurations.fileType.matches("video")) {
                // An http(s) scheme means the draft's own uploaded video, so its file is reused
                // instead of reading and uploading it again.
                if (videoURI.getScheme().startsWith("http")) { // the opened draft's video, already on the server
                    bObj.put(Configurations.BUZZ_VIDEO, draftVideo);
                } else {
                    // A newly picked video is read fully into memory through its content Uri and
                    // uploaded as a new file.
                    byte[] video = convertVideoToBytes(videoURI);
                    ParseFile parseFile = new ParseFile("video.mp4", video);
                    bObj.put(Configurations.BUZZ_VIDEO, parseFile);
                }

                bObj.put(Configurations.BUZZ_FILE_TYPE, "video");
                bObj.put(Configurations.BUZZ_HAS_MEDIA, true);

                bObj.remove(Configurations.BUZZ_IMAGE2);
                bObj.remove(Configurations.BUZZ_IMAGE3);
                bObj.remove(Configurations.BUZZ_IMAGE4);
            }
            if (Configurations.fileType.matches("gif")) {
                // A new object takes the currently chosen GIF name. An existing object that
                // already stores a name keeps that stored name, and one without a name takes the
                // current choice.
                if (bObj.getObjectId() == null) {
                    bObj.put(Configurations.BUZZ_GIF_NAME, Configurations.gifName);
                } else if (bObj.getString(Configurations.BUZZ_GIF_NAME) != null) {
                    String savedGifName = bObj.getString(Configurations.BUZZ_GIF_NAME);
                    bObj.put(Configurations.BUZZ_GIF_NAME, savedGifName);
                } else {
                    bObj.put(Configurations.BUZZ_GIF_NAME, Configurations.gifName);
                }
                bObj.put(Configurations.BUZZ_FILE_TYPE, "gif");
                bObj.put(Configurations.BUZZ_HAS_MEDIA, true);
                // A GIF post carries no images, so the count is zeroed and all image and video
                // files are removed.
                bObj.put(Configurations.BUZZ_IMAGES, 0);
                bObj.remove(Configurations.BUZZ_VIDEO);
                bObj.remove(Configurations.BUZZ_IMAGE1);
                bObj.remove(Configurations.BUZZ_IMAGE2);
                bObj.remove(Configurations.BUZZ_IMAGE3);
                bObj.remove(Configurations.BUZZ_IMAGE4);
            }
            // No media: every media field is removed and the post is marked as having none.
            if (Configurations.fileType.matches("")) {
                bObj.remove(Configurations.BUZZ_VIDEO);
                bObj.remove(Configurations.BUZZ_GIF_NAME);
                bObj.remove(Configurations.BUZZ_IMAGE1);
                bObj.remove(Configurations.BUZZ_IMAGE2);
                bObj.remove(Configurations.BUZZ_IMAGE3);
                bObj.remove(Configurations.BUZZ_IMAGE4);

                bObj.put(Configurations.BUZZ_FILE_TYPE, "");
                bObj.put(Configurations.BUZZ_IMAGES, 0);
                bObj.put(Configurations.BUZZ_HAS_MEDIA, false);
            }

            if (isDraft) {
                bObj.put(Configurations.BUZZ_IS_DRAFT, true);
            } else {
                bObj.put(Configurations.BUZZ_IS_DRAFT, false);
            }
            // Sets the shared reload flag before the save is started.
            Configurations.mustReload = true;

            // The post's follower list is the author id first, then the author's followers: author
            // A with followers [B, C] gives [A, B, C].
            List<String> followers = currentUser.getList(Configurations.USER_FOLLOWED_BY);
            List<String> feedFollowers = new ArrayList<>();
            feedFollowers.add(currentUser.getObjectId());
            feedFollowers.addAll(followers);

            bObj.put(Configurations.BUZZ_FOLLOWED_BY, feedFollowers);

            // Copies the users who muted the author onto the post.
            List<String> mutedBy = currentUser.getList(Configurations.USER_MUTED_BY);
            List<String> mutedList = new ArrayList<>(mutedBy);
            bObj.put(Configurations.BUZZ_MUTED_BY, mutedList);

            final ParseObject finalBObj = bObj;
            // Everything below runs only after the main save succeeds. A failure hides the HUD,
            // re-enables the button and shows the error.
            bObj.saveInBackground(new SaveCallback() {
                public void done(ParseException e) {
                    if (e == null) {
                        // Send push notification if is Buzz Reply:
                        if (isBuzzReply) {
                            // The push text is the author's full name plus the parent post's text.
                            String message = currUser.getString(Configurations.USER_FULLNAME) + " replied to your Welsario: " + buzzObj.getString(Configurations.BUZZ_TEXT);
                            Configurations.sendPushNotification(buzzObj, Configurations.BUZZ_USER_POINTER, message, "reply", ctx);
                        }

                        List<String> BuzzesBlocked_by = new ArrayList<>();
                        String objID = currUser.getObjectId();
                        // Finds users whose blocked list contains the author's id, to record them
                        // as blockers on the new post.
                        List<String> blocked_list = Collections.singletonList(objID);
                        ParseQuery<ParseUser> query = ParseUser.getQuery();
                        query.whereContainedIn(Configurations.USER_HAS_BLOCKED, blocked_list);
                        query.findInBackground(new FindCallback<ParseUser>() {
                            @Override
                            public void done(List<ParseUser> list, ParseException e) {
                                if (e == null) {
                                    if (list.size() != 0) {
                                        // The list grows and is saved once per blocker, so three
                                        // blockers cause three saves, the last one holding all
                                        // three ids.
                                        for (int i = 0; i < list.size(); i++) {
                                            ParseUser user = list.get(i);
                                            String object_id = user.getObjectId();
                                            BuzzesBlocked_by.add(object_id);
                                            finalBObj.put(Configurations.BUZZ_BLOCKED_BY, BuzzesBlocked_by);
                                            finalBObj.saveInBackground();

                                        }
                                    } else {
                                        // With no blockers an empty list is stored, so the field
                                        // always exists after this step.
                                        finalBObj.put(Configurations.BUZZ_BLOCKED_BY, Configurations.empty);
                                        finalBObj.saveInBackground();
                                    }
                                } else {
                                    Configurations.hideHUD();
                                    buzzButton.setEnabled(true);
                                    Configurations.simpleAlert(e.getMessage(), ctx);
                                }
                            }
                        });
                        // Points are reported and the screen closes one second after the main
                        // save, whether or not the blocked-by query has finished.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                updatePlayerPoints2();
                                dismissScreen();
                            }
                        }, 1000);
                    } else {
                        Configurations.hideHUD();
                        buzzButton.setEnabled(true);
                        Configurations.simpleAlert(e.getMessage(), ctx);
                    }
                }
            });
        }
    }

    public void updatePlayerPoints2() {
        // Builds the domain, then "/updatepoints/", the stored user id and "/2"; user id "abc"
        // gives ".../updatepoints/abc/2". Both the response and any error are ignored.
        String updatePointsUrl = getResources().getString(R.string.domain_name) + "/updatepoints/" + userId + "/2";

        final StringRequest stringRequest = new StringRequest(Request.Method.GET, updatePointsUrl,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {}
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {}
        });
        // A new Volley queue is created for this one request.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    void setImagesVideoScrollView() {
        Log.i(Configurations.TAG, "FILE TYPE: " + Configurations.fileType);
        Log.i(Configurations.TAG, "IMAGES ARRAY: " + imagesArray.size());
        // Rebuilds the whole strip from imagesArray on every call, and hides the GIF preview
        // because images or a video thumbnail replace it.
        imagesLayout.removeAllViews();

        gifImage.setVisibility(View.INVISIBLE);
        removeGifButt.setVisibility(View.INVISIBLE);

        for (int i = 0; i < imagesArray.size(); i++) {
            // One item is drawn 240dp wide, several are 120dp each, converted to pixels for the
            // screen density.
            int width = (int) (imagesArray.size() == 1 ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, getResources().getDisplayMetrics()) : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics()));

            RelativeLayout relativeLayout = new RelativeLayout(ctx);
            RelativeLayout.LayoutParams lpRel = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
            lpRel.setMargins(0, 0, 10, 0);
            // The tile and its remove button get the item's list index as their view id; the click
            // handler reads the index back from the button id.
            relativeLayout.setId(i);
            relativeLayout.setLayoutParams(lpRel);

            ImageView imageView = new ImageView(ctx);
            RelativeLayout.LayoutParams lpImg = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
            lpImg.setMargins(0, 0, 10, 0);
            imageView.setLayoutParams(lpImg);
            imageView.setBackgroundResource(R.drawable.rounded_photo_butt);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) imageView.setClipToOutline(true);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageBitmap(imagesArray.get(i));
            relativeLayout.addView(imageView);

            Button removeImageButton = new Button(ctx);
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics());
            int widthRemove = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics());
            RelativeLayout.LayoutParams lpBtnRem = new RelativeLayout.LayoutParams(widthRemove, height);
            lpBtnRem.setMargins(0, 0, 10, 0);
            removeImageButton.setLayoutParams(lpBtnRem);
            removeImageButton.setId(i);
            removeImageButton.setBackgroundResource(R.drawable.remove_pic_butt);
            removeImageButton.setPadding(0, 0, 0, 0);
            removeImageButton.setText("Remove");
            removeImageButton.setTextSize(9);
            removeImageButton.setTextColor(Color.WHITE);
            relativeLayout.addView(removeImageButton);

            removeImageButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // After a removal the strip is rebuilt, so ids are handed out again: removing
                    // index 1 from [a, b, c] leaves [a, c] with ids 0 and 1.
                    int imageIndex = v.getId();
                    // In image mode only the tapped image goes. Otherwise, as for a video
                    // thumbnail, all media state is cleared.
                    if (Configurations.fileType.matches("image")) {
                        imagesArray.remove(imageIndex);
                        setImagesVideoScrollView();
                        // The check runs after the rebuild; once the last image is gone the file
                        // type is cleared, so postBuzz strips the media fields.
                        if (imagesArray.size() == 0) {
                            Configurations.fileType = "";
                        }
                    } else {
                        Configurations.fileType = "";
                        Configurations.gifName = "";
                        imagesArray = new ArrayList<>();
                        playVideoButton.setVisibility(View.INVISIBLE);
                        setImagesVideoScrollView();
                    }
                    Log.i(Configurations.TAG, "IMAGES ARRAY - AFTER REMOVING: " + imagesArray.size());
                    Log.i(Configurations.TAG, "FILE TYPE - AFTER REMOVING: " + Configurations.fileType);
                }
            });

            // Only a video gets the play button, which opens the video screen with videoURI. That
            // can be a local Uri or a draft's server URL.
            if (Configurations.fileType.matches("video")) {
                playVideoButton.setVisibility(View.VISIBLE);
                playVideoButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(ctx, WatchVideo.class);
                        Bundle extras = new Bundle();
                        extras.putString("videoURL", videoURI.toString());
                        intent.putExtras(extras);
                        startActivity(intent);
                    }
                });
            } else {
                playVideoButton.setVisibility(View.INVISIBLE);
            }
            imagesLayout.addView(relativeLayout);
        }
    }

    /**
     * Looks for a fine-accuracy, low-power provider that needs no altitude or bearing, then uses a
     * cached fix or waits for a new one.
     */
    protected void getCurrentLocation() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // The true flag limits the choice to enabled providers.
        String provider = locationManager.getBestProvider(criteria, true);
        // Without either location permission it returns silently and the location label stays
        // hidden.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A cached last fix is used at once. Without one, updates are requested every 1000 ms with
        // no minimum distance, and onLocationChanged takes the first fix.
        currentLocation = locationManager.getLastKnownLocation(provider);
        if (currentLocation != null) {
            showCityState();
        } else {
            locationManager.requestLocationUpdates(provider, 1000, 0, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Updates are removed on the first fix, so only one location is ever taken per request.
        locationManager.removeUpdates(this);
        currentLocation = location;
        if (currentLocation != null) {
            showCityState();
        } else {
            Configurations.simpleAlert("Failed to get your Location.\nGo into Settings and make sure Location Service is enabled", ctx);
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    /**
     * Reverse-geocodes currentLocation to at most one address and shows it as "locality, country".
     * The location button switches to its active look only on success.
     */
    void showCityState() {
        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(ctx, Locale.getDefault());

        try {
            // getFromLocation runs before Geocoder.isPresent is checked. An IOException from it
            // leads to the same alert as an absent geocoder or an empty result.
            addresses = geocoder.getFromLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), 1);
            if (Geocoder.isPresent()) {
                if (addresses != null && !addresses.isEmpty()) {
                    Address returnAddress = addresses.get(0);

                    String localityString = returnAddress.getLocality();
                    String countryName = returnAddress.getCountryName();

                    locationTxt.setVisibility(View.VISIBLE);
                    locationIcon.setVisibility(View.VISIBLE);
                    locationTxt.setText(localityString + ", " + countryName);

                    locationButton.setBackgroundResource(R.drawable.location_butt_active);
                } else {
                    Configurations.simpleAlert("The geocoder for your selected location is not present.", ctx);
                }
            } else {
                Configurations.simpleAlert("The geocoder for your selected location is not present.", ctx);
            }
        } catch (IOException ignored) {
            Configurations.simpleAlert("The geocoder for your selected location is not present.", ctx);
        }
    }

    void queryUsers() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        String objID = currentUser.getObjectId();
        List<String> userList = Collections.singletonList(objID);

        String squery = searchEditText.getText().toString().toLowerCase();
        squery = squery.replace("@", "");

        ParseQuery<ParseUser> localQuery = ParseUser.getQuery();

        localQuery.whereStartsWith(Configurations.USER_FULLNAME_LOWERCASE, squery);
        String username = currentUser.getString(Configurations.USER_USERNAME);
        localQuery.whereNotEqualTo(Configurations.USER_USERNAME, username);
        localQuery.whereNotContainedIn(Configurations.USER_REPORTED_BY, userList);
        localQuery.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> list, ParseException e) {
                if (e == null) {
                    usersArray = list;
                    showDataInListView();
                } else {
                    // On failure the HUD is hidden and the post button re-enabled, as in
                    // postBuzz's error paths.
                    Configurations.hideHUD();
                    buzzButton.setEnabled(true);
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }

    void showDataInListView() {
        // Adapter over usersArray that reuses convertView and fills avatar, full name and
        // "@username" for each row.
        class ListAdapter extends BaseAdapter {
            private Context context;

            ListAdapter(Context context) {
                this.context = context;
            }

            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.cell_search, null);
                }
                CircleImageView avatarImg = convertView.findViewById(R.id.csAvatarImg);

                TextView titleTxt = convertView.findViewById(R.id.csTitleTxt);
                titleTxt.setTypeface(Configurations.popBold);

                TextView subtitleTxt = convertView.findViewById(R.id.csSubtitleTxt);
                subtitleTxt.setTypeface(Configurations.popRegular);

                ParseUser pObj = usersArray.get(position);
                Configurations.getParseImage(pObj, Configurations.USER_AVATAR, avatarImg);

                titleTxt.setText(pObj.getString(Configurations.USER_FULLNAME));
                String username = "@" + pObj.getString(Configurations.USER_USERNAME);
                subtitleTxt.setText(username);

                return convertView;
            }

            public int getCount() {
                return usersArray.size();
            }

            public Object getItem(int position) {
                return usersArray.get(position);
            }

            public long getItemId(int position) {
                return position;
            }
        }
        // A new adapter is set for each result list, so the rows always read the latest
        // usersArray.
        usersListView.setAdapter(new ListAdapter(ctx));
        usersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                ParseUser pObj = usersArray.get(position);

                String username = pObj.getString(Configurations.USER_USERNAME);
                // Inserts "@username" at the cursor, clears the search, closes the panel and
                // returns the keyboard to the post text.
                buzzTxt.getText().insert(buzzTxt.getSelectionStart(), "@" + username);

                searchEditText.setText("");
                dismissKeyboard();
                usersView.setVisibility(View.INVISIBLE);
                showKeyboard();
            }
        });
    }

    public void openCamera() {
        dismissKeyboard();
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Every capture writes to the same file name in external storage, replacing the previous
        // photo. The Uri comes from the FileProvider authority package name plus ".provider".
        file = new File(Environment.getExternalStorageDirectory(), "image.jpg");
        imageURI = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);
        startActivityForResult(cameraIntent, CAMERA);
    }

    public void openGallery() {
        dismissKeyboard();
        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Image"), GALLERY);
    }

    public void openVideoCamera() {
        dismissKeyboard();
        Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // EXTRA_DURATION_LIMIT is in seconds and quality 0 asks for low quality; the length is
        // checked again in onActivityResult.
        cameraIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, Configurations.VIDEO_MAX_DURATION);
        cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        startActivityForResult(cameraIntent, VIDEO_CAMERA);
    }

    public void openVideoGallery() {
        dismissKeyboard();
        Intent videoPickerIntent = new Intent();
        videoPickerIntent.setType("video/*");
        videoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
        // The same duration extra is passed to the video picker, and the real length is checked
        // against the limit when the result arrives.
        videoPickerIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, Configurations.VIDEO_MAX_DURATION);
        startActivityForResult(Intent.createChooser(videoPickerIntent, "Select Video"), VIDEO_GALLERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored and the existing media stays as it was.
        if (resultCode == RESULT_OK) {
            Log.i(Configurations.TAG, "PREVIOUS FILE TYPE - ON IMAGE PICKED: " + Configurations.fileType);
            final Bitmap bitmap;
            if (requestCode == CAMERA) {
                try {

                    // Reads the photo's EXIF orientation so a 90, 180 or 270 degree tag is turned
                    // into an actual rotation of the bitmap. Any other tag leaves the angle at 0.
                    ExifInterface ei = new ExifInterface(file.getPath());
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    int rotateImage = 0;
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotateImage = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotateImage = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotateImage = 270;
                            break;
                    }

                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotateImage);
                    FileInputStream in = new FileInputStream(file);
                    Bitmap bmp = BitmapFactory.decodeStream(in, null, null);
                    in.close();
                    // Builds the rotated copy with filtering, then passes it to the shared helper
                    // with a maximum size of 600.
                    Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

                    bitmap = Configurations.scaleBitmapToMaxSize(600, rotatedBitmap);

                    videoURI = null;
                    Configurations.gifName = "";
                    // Adding a photo to a video or GIF post replaces that media with this one
                    // image, while in image mode it is appended. Either way the video Uri and GIF
                    // name are cleared.
                    if (Configurations.fileType.matches("video") || Configurations.fileType.matches("gif")) {
                        Configurations.fileType = "image";
                        imagesArray = new ArrayList<>();
                        imagesArray.add(bitmap);
                        setImagesVideoScrollView();
                    } else {
                        Configurations.fileType = "image";
                        imagesArray.add(bitmap);
                        setImagesVideoScrollView();
                    }

                    Log.i(Configurations.TAG, "FINAL FILE TYPE - ON IMAGE PICKED: " + Configurations.fileType);
                } catch (IOException | OutOfMemoryError e) {
                    Log.i("log-", Objects.requireNonNull(e.getMessage()));
                }
            } else if (requestCode == GALLERY) {
                try {
                    // Gallery images are decoded through the content resolver and scaled to the
                    // same 600 maximum as camera photos.
                    bitmap = Configurations.scaleBitmapToMaxSize(600, MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData()));

                    videoURI = null;
                    Configurations.gifName = "";
                    if (Configurations.fileType.matches("video") || Configurations.fileType.matches("gif")) {
                        Configurations.fileType = "image";
                        imagesArray = new ArrayList<>();
                        imagesArray.add(bitmap);
                        setImagesVideoScrollView();
                    } else {
                        Configurations.fileType = "image";
                        imagesArray.add(bitmap);
                        setImagesVideoScrollView();
                    }

                    Log.i(Configurations.TAG, "FINAL FILE TYPE - ON IMAGE PICKED: " + Configurations.fileType);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == VIDEO_CAMERA || requestCode == VIDEO_GALLERY) {
                videoURI = data.getData();
                videoPath = getRealPathFromURI(videoURI);
                Log.i("log-", "VIDEO URI - ON VIDEO PICKED/TAKEN: " + videoURI);

                // The duration is read by preparing a MediaPlayer on the Uri and releasing it
                // right away.
                MediaPlayer mp = MediaPlayer.create(this, videoURI);
                int duration = mp.getDuration();
                mp.release();
                Log.i("log-", "VIDEO DURATION: " + (duration / 1000.f) + " SECONDS");

                // Duration is in milliseconds and the limit in seconds, with 10% slack: for a 30 s
                // limit anything under 33,000 ms is accepted.
                if (duration < (Configurations.VIDEO_MAX_DURATION * 1100)) {
                    if (videoPath != null) {
                        // With a file path the system makes a mini thumbnail from it; otherwise
                        // the frame is read from the Uri.
                        bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
                    } else { // a provider without file paths (cloud, documents): the middle frame is read through the Uri
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(ctx, videoURI);
                        // getFrameAtTime takes microseconds, so ms × 1000 / 2 is the middle frame:
                        // 20,000 ms gives 10,000,000 µs.
                        bitmap = retriever.getFrameAtTime(duration * 1000L / 2);
                        try { retriever.release(); } catch (IOException ignored) { }
                    }
                    Configurations.fileType = "video";
                    Configurations.gifName = "";

                    // A video replaces any images; its thumbnail is the only bitmap and becomes
                    // image1 when saved.
                    imagesArray = new ArrayList<>();
                    imagesArray.add(bitmap);
                    setImagesVideoScrollView();
                    Log.i(Configurations.TAG, "FINAL FILE TYPE - ON IMAGE PICKED: " + Configurations.fileType);

                } else {
                    // A video that is too long is rejected and the Uri and path are cleared, but
                    // the earlier media stays in place.
                    Configurations.simpleAlert("Your video is longer than " + Configurations.VIDEO_MAX_DURATION + " seconds. Please choose or take a shorter video", ctx);

                    videoPath = null;
                    videoURI = null;
                }
            }
        }
    }

    /**
     * Looks up the DATA column for the Uri. It returns null when the query yields no cursor, no
     * row or no such column.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Video.Media.DATA};
        Cursor cursor = ctx.getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor == null) {
            return null;
        }
        int column_index = cursor.getColumnIndex(proj[0]);
        String path = cursor.moveToFirst() && column_index != -1 ? cursor.getString(column_index) : null; // null where the provider has no file paths
        cursor.close();

        Log.i(Configurations.TAG, "VIDEO PATH: " + path);
        return path;
    }

    private byte[] convertVideoToBytes(Uri videoUri) {
        byte[] VideoBytes = null;
        // try-with-resources closes the stream. The video is copied in 1 KB chunks into memory,
        // and an IOException leaves the result null.
        try (InputStream fis = getContentResolver().openInputStream(videoUri)) { // read through the Uri: a provider may have no file path
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            int len;
            while ((len = fis.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            VideoBytes = byteBuffer.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return VideoBytes;
    }

    void dismissKeyboard() {
        // Hides the keyboard using the search field's window token; dismissBuzzKeyboard does the
        // same with the post field's token.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Service.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.searchEditText.getWindowToken(), 0);
    }

    void dismissBuzzKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.buzzTxt.getWindowToken(), 0);
    }

    void showKeyboard() {
        Log.i(Configurations.TAG, "show keyboard");
        InputMethodManager imm = (InputMethodManager) this.ctx.getSystemService(Service.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard on the post field as a soft request, which the
        // system may decline.
        imm.showSoftInput(this.buzzTxt, InputMethodManager.SHOW_IMPLICIT);
    }

    private boolean checkPermissions() {
        int result;
        List<String> permissionsNeeded = new ArrayList<>();

        // Collects each permission from the shared list that is not yet granted and requests them
        // together with request code 10. It returns true only when none are missing.
        for (String p : Configurations.permissions) {
            result = ContextCompat.checkSelfPermission(this, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(p);
            }
        }
        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[0]), 10);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        // Code 10 matches the request above. The first entry in grantResults decides which branch
        // runs.
        if (requestCode == 10) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(Configurations.TAG, "ALL PERMISSIONS GRANTED!");
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setMessage("Please enable all Permissions in order to properly use this app.").setTitle(R.string.app_name).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Pressing OK requests the missing permissions again, so the dialog
                        // repeats until they are granted or it is cancelled.
                        checkPermissions();
                    }
                }).setCancelable(true).setIcon(R.drawable.logo);
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }
}
