// Stand-in for the Paystack SDK (no payment service here): every card charge is declined, nothing is charged.
package co.paystack.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import co.paystack.android.model.Charge;

import java.util.UUID;

public class PaystackSdk {

    private static Context applicationContext;

    public static void initialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /**
     * Ignores the activity and the charge; the real SDK sends the charge to Paystack and can call
     * onSuccess or beforeValidate.
     */
    public static void chargeCard(Activity activity, Charge charge, final Paystack.TransactionCallback transactionCallback) {
        final Transaction transaction = new Transaction("T" + UUID.randomUUID().toString().replace("-", "").substring(0, 15));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                transactionCallback.onError(new Exception("Declined: the card was declined."), transaction);
            }
        });
    }
}
