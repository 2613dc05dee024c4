/*
 * Builds the launcher activity and makes it visible, then measures and lays out its decor view at
 * exactly 1080 by 1920 pixels. Without that the views have no size to draw. It prints the
 * non-empty text of every visible TextView, draws the tree into an ARGB bitmap and writes it as a
 * PNG. The target directory must already exist, or FileOutputStream throws.
 */
package com.welsario.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welsario.app.utils.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Not a test: the README's start example. Opens the launcher activity, prints its texts and draws it to a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().visible().get();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to " + png.getAbsolutePath());
    }

    /**
     * Skips a view and its whole subtree when that view itself is not VISIBLE; otherwise it prints
     * the view's text and then walks the children in order.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) { return; }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { printTexts(((ViewGroup) view).getChildAt(i)); }
        }
    }
}
