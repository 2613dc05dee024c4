/*
 * Plays a video in a VideoView with standard media controls. If the launching Intent carries
 * videoURL, that URL plays at once. Otherwise the Buzz record named by objectID is fetched in the
 * background and the URL of its video file is played. Both paths end in playVideo.
 */
package com.welsario.app;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Objects;

/**
 * Plays a buzz's video (extra objectID) or a local clip (extra videoURL).
 */
public class WatchVideo extends AppCompatActivity {

    Context ctx = this;

    VideoView videoView;
    Button closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watch_video);
        Objects.requireNonNull(getSupportActionBar()).hide();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.BLACK);
        }

        // INIT VIEWS
        videoView = findViewById(R.id.wvVideoView);
        // The controller is attached before any URI is set, so playback controls are in place
        // whichever path starts the video.
        videoView.setMediaController(new MediaController(ctx));
        closeButton = findViewById(R.id.wvCloseButton);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Bundle extras = getIntent().getExtras();
        String videoURL = extras.getString("videoURL");
        String objectID = extras.getString("objectID");

        // videoURL wins when both extras are present; objectID is used only on the fetch path.
        if (videoURL != null) {
            playVideo(Uri.parse(videoURL));
        } else {
            Configurations.showHUD(ctx);
            ParseQuery<ParseObject> query = ParseQuery.getQuery(Configurations.BUZZ_CLASS_NAME);
            query.getInBackground(objectID, new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject bObj, ParseException e) {
                    Configurations.hideHUD();
                    if (e == null) {
                        ParseFile videoFile = bObj.getParseFile(Configurations.BUZZ_VIDEO);
                        // A record without a video file stops here with no message, leaving only
                        // the close button on screen.
                        if (videoFile != null) {
                            playVideo(Uri.parse(videoFile.getUrl()));
                        }
                    } else {
                        Configurations.simpleAlert(e.getMessage(), ctx);
                    }
                }
            });
        }
    }

    /**
     * Shared by both launch paths. setVideoURI loads the source, and VideoView begins playback on
     * start once that source is prepared.
     */
    void playVideo(Uri uri) {
        videoView.setVideoURI(uri);
        videoView.requestFocus();
        videoView.start();
    }
}
