// Stand-in for the Tapjoy SDK: connect succeeds, placements have no content, the currency balance is 0.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

/**
 * connect ignores key and flags and always succeeds; Tapjoy's real connect contacts its servers
 * and may call onConnectFailure.
 */
public class Tapjoy {

    private static Activity activity;
    private static TJEarnedCurrencyListener earnedCurrencyListener;

    public static boolean connect(Context context, String sdkKey, Hashtable<String, ?> connectFlags,
                                  final TJConnectListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConnectSuccess();
                }
            }
        });
        return true;
    }

    public static void setActivity(Activity activity) {
        Tapjoy.activity = activity;
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    public static void setEarnedCurrencyListener(TJEarnedCurrencyListener listener) {
        earnedCurrencyListener = listener;
    }

    public static void getCurrencyBalance(final TJGetCurrencyBalanceListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetCurrencyBalanceResponse("points", 0);
                }
            }
        });
    }
}
