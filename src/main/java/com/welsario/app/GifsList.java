/*
 * Shows a two-column grid of animated GIFs bundled as drawables named "gif0", "gif1" and so on, up
 * to Configurations.NUMBER_OF_GIFS minus one, and lets the user pick one. onCreate fills the name
 * list first and only then calls showDataInGridView, because the adapter reads that list for its
 * count and for every cell. Tapping a cell writes the choice into the static
 * Configurations.fileType and Configurations.gifName fields and finishes the activity, so the
 * calling screen reads the selection from there. The dismiss button finishes without touching
 * those fields.
 */
package com.welsario.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GifsList extends AppCompatActivity {

    /**
     * Points at the activity itself; it is handed to the adapter and cast back to Activity to read
     * the display metrics for cell sizing.
     */
    Context ctx = this;

    TextView titleTxt;
    Button dismissButton;
    GridView gifsGridView;

    /**
     * Drawable resource names in grid order; a cell's position is also its index in this list.
     */
    List<String> gifsArray = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gifs_list);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Objects.requireNonNull(getSupportActionBar()).hide();

        // For the cool darker status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(Color.parseColor(Configurations.DARK_GREY));
        }


        // VIEWS ---------------------------------------------------------------
        titleTxt = findViewById(R.id.glTitleTxt);
        titleTxt.setTypeface(Configurations.popBold);

        dismissButton = findViewById(R.id.glDismissButton);
        gifsGridView = findViewById(R.id.glGifsGridView);

        // ArrayList
        for(int i = 0; i< Configurations.NUMBER_OF_GIFS; i++) {
            // Builds "gif0" for i = 0, "gif1" for i = 1 and so on; if NUMBER_OF_GIFS is 0 the list
            // stays empty and the grid shows no cells.
            gifsArray.add("gif" + i);
        }

        // Init
        showDataInGridView();


        // ---------------------------------------------------------------------

        // DISMISS THE SCREEN
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();

            }
        });
    }

    // SHOW THE DATA IN THE GRIDVIEW
    void showDataInGridView() {

        // GRIDVIEW ADAPTER
        class GridAdapter extends BaseAdapter {
            private Context context;


            public GridAdapter(Context context) {
                this.context = context;
            }

            public View getView(final int position, View convertView, final ViewGroup parent) {

                // Only a fresh cell is inflated; a recycled convertView keeps its layout, and its
                // size and drawable are set again below on every call.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.cell_gif, null);

                }

                // -----------------------------------------------------------------
                // Get the sizes of the device
                RelativeLayout cellLayout = convertView.findViewById(R.id.glCell);
                GifImageView gifImg = convertView.findViewById(R.id.glGifImg);


                DisplayMetrics displaymetrics = new DisplayMetrics();
                ((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                int size = displaymetrics.widthPixels;
                // Each cell is square at half the screen width, matching the two columns set
                // later; on a 1080-pixel-wide display a cell is 540 by 540.
                cellLayout.getLayoutParams().width = size/2; // divide by 2 because there are 2 cells in the row
                cellLayout.getLayoutParams().height = size/2;


                // --------------

                // LOAD THE GIF IMAGES
                int gif = getResources().getIdentifier(gifsArray.get(position), "drawable", getPackageName());
                try {
                    GifDrawable gifDrawable = new GifDrawable( getResources(), gif );
                    gifImg.setImageDrawable(gifDrawable );
                } catch (IOException e) {
                    e.printStackTrace();
                }


                return convertView;

            }

            // return number of grid cell
            public int getCount() {
                return gifsArray.size();
            }

            public Object getItem(int position) {
                return gifsArray.get(position);
            }

            public long getItemId(int position) {
                // The position doubles as the row id; the click listener looks up the name by
                // position, not by this id.
                return position;
            }
        }
        gifsGridView.setAdapter(new GridAdapter(ctx));

        // Two columns, to match the half-width cell size computed in getView.
        gifsGridView.setNumColumns(2);
        gifsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // store the selected gif
                Configurations.fileType = "gif";
                // position indexes the same list the adapter displayed, so the stored name is the
                // tapped cell's drawable name, e.g. "gif5" for the sixth cell.
                Configurations.gifName = gifsArray.get(position);

                // dismiss the screen
                finish();

            }
        });
    }




}
