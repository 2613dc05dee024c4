// Stand-in for MoPub's AdapterHelper: gives an empty view for a native ad (none ever loads here).
package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AdapterHelper {

    private final Context context;
    private final int start;
    private final int interval;

    public AdapterHelper(Context context, int start, int interval) {
        this.context = context;
        this.start = start;
        this.interval = interval;
    }

    public View getAdView(View convertView, ViewGroup parent, NativeAd nativeAd, ViewBinder viewBinder) {
        return convertView != null ? convertView : new FrameLayout(context);
    }
}
