/*
 * Activity that edits the current user's profile. It fills the fields from the user, lets the user
 * pick a new avatar or cover through a chooser, and keeps each pick, scaled to at most 600 px, in
 * memory until Save. Save checks that a full name was entered, writes the text fields and a
 * lowercase copy of the name, and attaches JPEG files only for images that were picked. It then
 * saves the user in the background behind the progress dialog, and on success sets
 * Configurations.mustReload and closes.
 */
package com.welsario.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Objects;

/**
 * Edits the current user's full name, bio, website, avatar and cover.
 */
public class EditProfile extends AppCompatActivity {

    /**
     * Holds the activity for dialogs raised inside anonymous listeners, where this would refer to
     * the listener.
     */
    Context ctx = this;

    TextView titleTxt;
    CircleImageView avatarImg;
    ImageView coverImg;
    EditText fullnameTxt, bioTxt, websiteTxt;
    Button saveButton, backButton;

    /**
     * Passed to the chooser and echoed back in onActivityResult, to tell which image a result
     * belongs to.
     */
    static final int PICK_AVATAR = 1;
    static final int PICK_COVER = 2;
    /**
     * Null until an image is picked; null means the saved user keeps its existing file.
     */
    Bitmap avatarBitmap, coverBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_profile);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Objects.requireNonNull(getSupportActionBar()).hide();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(Configurations.DARK_GREY));
        }

        // INIT VIEWS
        titleTxt = findViewById(R.id.epTitleTxt);
        titleTxt.setTypeface(Configurations.popBold);
        avatarImg = findViewById(R.id.epAvatarImg);
        coverImg = findViewById(R.id.epCoverImg);
        fullnameTxt = findViewById(R.id.epFullnameTxt);
        fullnameTxt.setTypeface(Configurations.popRegular);
        bioTxt = findViewById(R.id.epBioTxt);
        bioTxt.setTypeface(Configurations.popRegular);
        websiteTxt = findViewById(R.id.epWebsiteTxt);
        websiteTxt.setTypeface(Configurations.popRegular);
        saveButton = findViewById(R.id.epSaveButton);
        saveButton.setTypeface(Configurations.popBold);
        backButton = findViewById(R.id.epBackButton);

        // SHOW CURRENT DETAILS
        final ParseUser currentUser = ParseUser.getCurrentUser();
        fullnameTxt.setText(currentUser.getString(Configurations.USER_FULLNAME));
        bioTxt.setText(currentUser.getString(Configurations.USER_BIO));
        websiteTxt.setText(currentUser.getString(Configurations.USER_WEBSITE));
        Configurations.getParseImage(currentUser, Configurations.USER_AVATAR, avatarImg);
        Configurations.getParseImage(currentUser, Configurations.USER_COVER, coverImg);

        // PICK AVATAR / COVER
        avatarImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage(PICK_AVATAR);
            }
        });
        coverImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage(PICK_COVER);
            }
        });

        // SAVE
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fullname = fullnameTxt.getText().toString().trim();
                // Checked after trim, so a name made only of spaces is rejected too.
                if (fullname.matches("")) {
                    Configurations.simpleAlert("Please type your full name.", ctx);
                    return;
                }

                Configurations.showHUD(ctx);
                currentUser.put(Configurations.USER_FULLNAME, fullname);
                // The lowercase copy is written on every save so it stays in step with fullName,
                // e.g. "Ana Ruiz" is stored as "ana ruiz".
                currentUser.put(Configurations.USER_FULLNAME_LOWERCASE, fullname.toLowerCase());
                currentUser.put(Configurations.USER_BIO, bioTxt.getText().toString().trim());
                currentUser.put(Configurations.USER_WEBSITE, websiteTxt.getText().toString().trim());
                if (avatarBitmap != null) {
                    // The unsaved ParseFile is uploaded by Parse as part of saving the user that
                    // holds it.
                    currentUser.put(Configurations.USER_AVATAR, new ParseFile("avatar.jpg", jpegBytes(avatarBitmap)));
                }
                if (coverBitmap != null) {
                    currentUser.put(Configurations.USER_COVER, new ParseFile("cover.jpg", jpegBytes(coverBitmap)));
                }
                currentUser.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // Hidden before both branches, so the dialog never stays up after the save
                        // ends.
                        Configurations.hideHUD();
                        if (e == null) {
                            Configurations.mustReload = true;
                            finish();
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

    void pickImage(int requestCode) {
        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
        // requestCode is returned unchanged to onActivityResult along with the chosen image's URI.
        startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Image"), requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without a URI leaves any earlier pick in place.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) { return; }
        try {
            // Scaled before both display and upload, e.g. a 3000x2000 photo becomes 600x400.
            Bitmap bitmap = Configurations.scaleBitmapToMaxSize(600,
                    MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData()));
            if (requestCode == PICK_AVATAR) {
                avatarBitmap = bitmap;
                avatarImg.setImageBitmap(bitmap);
            } else if (requestCode == PICK_COVER) {
                coverBitmap = bitmap;
                coverImg.setImageBitmap(bitmap);
            }
        } catch (IOException e) {
            Configurations.simpleAlert(e.getMessage(), ctx);
        }
    }

    static byte[] jpegBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 80; the same byte array becomes the uploaded file's contents.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        return stream.toByteArray();
    }
}
