// Stand-in for AdMob's banner view (usable in XML layouts): a banner request gets no fill, so it stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // No fill: nothing loads and no listener is set by the app.
    public void loadAd(AdRequest adRequest) {
    }
}
