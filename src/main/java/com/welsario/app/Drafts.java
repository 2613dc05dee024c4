/*
 * Lists the current user's draft posts from Parse, and each row lets the user open the draft in
 * PostBuzz or delete it. queryDrafts asks for buzz objects whose user pointer is the current user
 * and whose draft flag is true, newest first. It stores the result in draftsArray and builds a
 * fresh ListView adapter over it. onCreate loads the list once, and onStart loads it again only
 * when Configurations.mustReload has been raised. A successful delete empties the list and runs
 * the query again.
 */
package com.welsario.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import pl.droidsonroids.gif.GifImageView;

public class Drafts extends AppCompatActivity {
    Context ctx = this;
    TextView titleTxt;
    Button backButton;
    ListView draftsListView;
    /**
     * Each query result replaces this list as a whole, and the adapter reads this field directly
     * on every call.
     */
    List<ParseObject> draftsArray = new ArrayList<>();

    @Override
    protected void onStart() {
        super.onStart();

        // The flag is cleared before querying, so one setting of mustReload causes one reload.
        if (Configurations.mustReload) {
            Configurations.mustReload = false;

            queryDrafts();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.drafts);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // Forza solo orientazione verticale
        Objects.requireNonNull(getSupportActionBar()).hide();
        // Code per cambiare i colori della status bar (parte superiore dello smartphone), solo su Android Lollipop e successivi
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { getWindow().setStatusBarColor(Color.parseColor(Configurations.DARK_GREY)); }

        titleTxt = findViewById(R.id.drTitleTxt);
        titleTxt.setTypeface(Configurations.popBold);

        backButton = findViewById(R.id.drBackButton);
        draftsListView = findViewById(R.id.drDraftsListView);

        // This is the first load. Later loads come from onStart when mustReload is raised, or from
        // a delete.
        queryDrafts();

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    void queryDrafts() {
        Configurations.showHUD(ctx);

        ParseUser currUser = ParseUser.getCurrentUser();
        ParseQuery<ParseObject> buzzDrafts = ParseQuery.getQuery(Configurations.BUZZ_CLASS_NAME);
            // Both whereEqualTo constraints must match, so only the current user's rows that are
            // marked as drafts are returned.
            buzzDrafts.whereEqualTo(Configurations.BUZZ_USER_POINTER, currUser); // Recupera solo i post dell'utente corrente
            buzzDrafts.whereEqualTo(Configurations.BUZZ_IS_DRAFT, true); // E solo quelli che sono Draft
        buzzDrafts.orderByDescending(Configurations.BUZZ_CREATED_AT);
        buzzDrafts.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> draftsArr, ParseException e) {
                if (e == null) {
                    Configurations.hideHUD();
                    // The field is replaced before a new adapter is built, so the rows show the
                    // new result.
                    draftsArray = draftsArr;

                    showDataInListView();
                } else {
                    Configurations.hideHUD();
                    Configurations.simpleAlert(e.getMessage(), ctx);
                }
            }
        });
    }

    void showDataInListView() {
        // The local adapter class reads the activity's draftsArray field, not a copy, so its
        // counts and rows follow whatever list that field holds.
        class ListAdapter extends BaseAdapter {
            private Context context;

            ListAdapter(Context context) {
                this.context = context;
            }

            @Override
            public View getView(final int position, View view, ViewGroup parent) {
                // A recycled row view is reused as is. The listeners are set again on every call,
                // so they always point at the object for the current position.
                if (view == null)
                    view = ((LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cell_draft, null);

                final RelativeLayout cellLayout = view.findViewById(R.id.cdCellLayout);
                final TextView draftTxt = view.findViewById(R.id.cdDraftTxt); draftTxt.setTypeface(Configurations.popRegular);
                // Clipping the image to its outline is available only from Lollipop on, so older
                // versions skip it.
                GifImageView draftImg = view.findViewById(R.id.cdDraftImg); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { draftImg.setClipToOutline(true); }
                Button deleteButton = view.findViewById(R.id.cdDeleteButton);

                final ParseObject dObj = draftsArray.get(position);
                draftTxt.setText(dObj.getString(Configurations.BUZZ_TEXT));
                
                String fileType = dObj.getString(Configurations.BUZZ_FILE_TYPE);
                // matches tests the whole string. "image" and "video" load the BUZZ_IMAGE1 file,
                // "gif" looks up a drawable by its stored name, and any other type leaves the
                // image slot empty.
                if (fileType.matches("image") || fileType.matches("video")) {
                    draftImg.setVisibility(View.VISIBLE);
                    Configurations.getParseImage(dObj, Configurations.BUZZ_IMAGE1, draftImg);
                } else if (fileType.matches("gif")) {
                    draftImg.setVisibility(View.VISIBLE);
                    String gifName = dObj.getString(Configurations.BUZZ_GIF_NAME);
                    // getIdentifier finds the drawable by its name, and that resource id is what
                    // Glide loads.
                    int drawableResourceId = getResources().getIdentifier(gifName, "drawable", getPackageName());

                    Glide.with(ctx).load(drawableResourceId).centerCrop().into(draftImg);
                } else {
                    // INVISIBLE, unlike GONE, keeps the image's space so the row layout stays the
                    // same.
                    draftImg.setVisibility(View.INVISIBLE); // Qui non nascondo del tutto perché deve occupare comunque spazio
                }

                cellLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The draft is opened in PostBuzz with its objectID, and isDraft true
                        // marks it as a draft.
                        Intent intent = new Intent(ctx, PostBuzz.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("objectID", dObj.getObjectId());
                        bundle.putBoolean("isDraft", true);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });

                deleteButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setMessage("Are you sure you want to delete this Draft?")
                                .setTitle(R.string.app_name)
                                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dObj.deleteInBackground(new DeleteCallback() {
                                            public void done(ParseException e) {
                                                if (e == null) {
                                                    // The list is emptied (and the adapter told so) and
                                                    // queried again so the deleted row disappears.
                                                    draftsArray = new ArrayList<>(); notifyDataSetChanged(); queryDrafts();
                                                } else {
                                                    Configurations.simpleAlert(e.getMessage(), ctx);

                                                }
                                            }
                                        });
                                    }
                                })
                                .setNegativeButton("Cancel", null)
                                .setCancelable(false)
                                .setIcon(R.drawable.logo);
                        AlertDialog dialog = builder.create(); dialog.show();
                    }
                });

                return view;
            }

            @Override
            public int getCount() {
                return draftsArray.size();
            }

            @Override
            public Object getItem(int position) {
                return draftsArray.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The row id is simply the position, since each row maps to one index of
                // draftsArray.
                return position;
            }
        }
        // A new adapter is built on every load instead of updating the old one.
        draftsListView.setAdapter(new ListAdapter(ctx));
    }
}
