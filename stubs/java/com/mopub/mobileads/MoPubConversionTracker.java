// Stand-in for MoPub's MoPubConversionTracker: there is no MoPub server here, so an app open is not reported.
package com.mopub.mobileads;

import android.content.Context;

public class MoPubConversionTracker {

    public MoPubConversionTracker(Context context) {
    }

    public void reportAppOpen() {
    }
}
