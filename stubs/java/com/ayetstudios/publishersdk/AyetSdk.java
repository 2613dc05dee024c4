// Stand-in for the ayeT-Studios publisher SDK: init reports a balance of 0; the offerwall shows nothing.
package com.ayetstudios.publishersdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.ayetstudios.publishersdk.interfaces.UserBalanceCallback;
import com.ayetstudios.publishersdk.messages.SdkUserBalance;

public class AyetSdk {

    /**
     * Ignores the application and the identifier; the real SDK asks ayeT's servers for the user's
     * balance.
     */
    public static void init(Application application, String externalIdentifier, final UserBalanceCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.userBalanceInitialized(new SdkUserBalance(0, 0, 0));
                }
            }
        });
    }

    public static void showOfferwall(Application application, String adSlotName) {
    }
}
