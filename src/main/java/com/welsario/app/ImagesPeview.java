package com.welsario.app;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.tmall.ultraviewpager.UltraViewPager;

import java.util.ArrayList;
import java.util.Objects;

import pl.droidsonroids.gif.GifImageView;

public class ImagesPeview extends AppCompatActivity {

    // IMAGE PREVIEW: photos, and gif when display buzz

    // DEFINITIONS
    Context ctx = this;

    ParseObject bObj;
    ParseUser uObj;
    boolean isAvatarImg = false;

    // VIEWS
    TextView buzzTxt;
    GifImageView gifImg;
    Button dismissButt;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.images_peview);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Objects.requireNonNull(getSupportActionBar()).hide();

        // For the cool darker status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(Color.parseColor(Configurations.DARK_GREY));
        }


        // INIT VIEWS
        buzzTxt = findViewById(R.id.ipBuzzTxt);
        dismissButt = findViewById(R.id.ipDismissButt);
        gifImg = findViewById(R.id.ipGifImg);


        buzzTxt.setTypeface(Configurations.popRegular);
        gifImg.setVisibility(View.GONE);



        // RECEIVE INTENT EXTRA
        Bundle extras = getIntent().getExtras();
        String buzzOID = extras.getString("buzzObjectID");
        String userOID = extras.getString("userObjectID");

        Log.i(Configurations.TAG, "BUZZ OBJ ID: " + buzzOID);
        Log.i(Configurations.TAG, "USER OBJ ID: " + userOID);


        //--------------------------------
        // If we have a buzz objectId then the request is to show images for preview
        if (buzzOID != null) {


            // Creating the Buzz object
            bObj = ParseObject.createWithoutData(Configurations.BUZZ_CLASS_NAME, buzzOID);
            // Fetching it in the background; the answer comes back on the UI thread
            bObj.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                public void done(ParseObject object, ParseException e) {
                    if (e == null) {

                        // Put all the text in the text view
                        buzzTxt.setText(bObj.getString(Configurations.BUZZ_TEXT));

                        // Check if it's a gif buzz or if it's an images buzz
                        if(bObj.get(Configurations.BUZZ_GIF_NAME) != null) {

                            String gifName = bObj.getString(Configurations.BUZZ_GIF_NAME);

                            // LOAD THE GIF IMAGES
                            int gif = getResources().getIdentifier(gifName, "drawable", getPackageName());
                            Glide.with(ctx)
                                    .load(gif)
                                    .fitCenter()
                                    .into(gifImg);

                            // SHOW THE GIF
                            gifImg.setVisibility(View.VISIBLE);


                        }
                        // else for images to show. Putting the parseFile in a stack
                        else {

                            // BuzzImage 1
                            getParseFileBitmap(bObj, Configurations.BUZZ_IMAGE1, 1);

                            // BuzzImage 2
                            getParseFileBitmap(bObj, Configurations.BUZZ_IMAGE2, 2);

                            // BuzzImage 3
                            getParseFileBitmap(bObj, Configurations.BUZZ_IMAGE3, 3);

                            // BuzzImage 4
                            getParseFileBitmap(bObj, Configurations.BUZZ_IMAGE4, 4);
                        }




                    } else {
                        e.printStackTrace();
                    }
                }
            });


        }

        //--------------------------------

        // If we have a userObjectId then the request is to show images for preview
        else {

            // Creating the user object
            uObj = (ParseUser) ParseUser.createWithoutData(Configurations.USER_CLASS_NAME, userOID);
            // Fetching object, in the background; the answer comes back on the UI thread
            uObj.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                public void done(ParseUser object, ParseException e) {
                    if (e == null) {

                        // Check if we have to show the image for preview - It means we want to show the AVATAR
                        isAvatarImg = extras.getBoolean("isAvatarImg");

                        // tell him to show the Avatar
                        if(isAvatarImg) {

                            // Crereating bitmap with the desired cover/avatar
                            getParseFileBitmap(uObj, Configurations.USER_AVATAR, 1);

                        }
                        // ...else show the COVER - Note that the call is the same
                        // if 'isAvatarImg' is false then show the cover
                        else {
                            getParseFileBitmap(uObj, Configurations.USER_COVER, 1);
                        }

                        // it's hidden anyway bu set here the text as empty because may want to place something
                        // like "cover" or "avatar" directly in the text view. In that case need to be
                        // cleared up
                        buzzTxt.setText("");


                    } else {
                        e.printStackTrace();
                    }
                }
            });


        }
        //--------------------------------


        // DISMISS THE ACTIVITY
        dismissButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();

            }
        });

    }





    // HELPER METHOD TO GET AND CREATE A BITMAP FROM A PARSEFILE
    void getParseFileBitmap(ParseObject obj, String fileColumn, final int photoNr) {

        ParseFile imgFile = obj.getParseFile(fileColumn);
        if(imgFile != null) {
            imgFile.getDataInBackground(new GetDataCallback() {

                @Override
                public void done(byte[] data, ParseException error) {

                    if (error == null) {

                        // When we have finished getting data from parse,, create a bitmap with them
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (bitmap != null) {

                            Configurations.imagesForPreviewArray.add(bitmap);

                            // Init the view pager to show images for preview
                            initializePagerView();

                            Log.i(Configurations.TAG, "IMAGE: " + photoNr);

                        }

                    }
                }
            });



        }
    }



    void initializePagerView() {
        UltraViewPager ultraViewPager = findViewById(R.id.ultra_viewpager);
        ultraViewPager.setScrollMode(UltraViewPager.ScrollMode.HORIZONTAL);

        //initialize UltraPagerAdapter, and add child view to ViewPager
        UltraPagerAdapter adapter = new UltraPagerAdapter();
        ultraViewPager.setAdapter(adapter);


    }


        @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.i(Configurations.TAG, "ON DESTROY");
        // Clear the array
        Configurations.imagesForPreviewArray = new ArrayList<>();

    }
}
