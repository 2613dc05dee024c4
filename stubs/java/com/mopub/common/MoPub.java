// Stand-in for the MoPub SDK entry point (no ad network here): initialising completes at once.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MoPub {

    private static boolean sdkInitialized = false;

    /**
     * Ignores the context and configuration; the real SDK contacts MoPub and sets up its mediated
     * networks.
     */
    public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration,
                                     final SdkInitializationListener sdkInitializationListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sdkInitialized = true;
                if (sdkInitializationListener != null) {
                    sdkInitializationListener.onInitializationFinished();
                }
            }
        });
    }

    public static boolean isSdkInitialized() {
        return sdkInitialized;
    }
}
