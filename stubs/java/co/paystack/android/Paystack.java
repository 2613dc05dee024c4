// Stand-in for Paystack's Paystack class: only its TransactionCallback, which PaystackSdk.chargeCard answers.
package co.paystack.android;

public class Paystack {

    public interface TransactionCallback {
        void onSuccess(Transaction transaction);

        void beforeValidate(Transaction transaction);

        void onError(Throwable error, Transaction transaction);
    }
}
