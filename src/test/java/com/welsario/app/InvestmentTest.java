/*
 * Robolectric tests for the Investment screen: the card form and its checks, the results of a
 * Paystack charge, and a stored investment that earns profit and can be withdrawn. The form tests
 * go through investWithTheFormFilled, which types fixed values, taps Invest and waits for a given
 * number of toasts. The charge tests replace Card.isValid, and in one test PaystackSdk.chargeCard,
 * with shadows; this works only because @Config instruments the Paystack package. All investment
 * state lives in the "MyPrefs" shared preferences under keys such as Invested, Amount, Profit and
 * StartTime, which the last test writes before the screen starts and reads afterwards.
 */
package com.welsario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;

import co.paystack.android.Paystack;
import co.paystack.android.PaystackSdk;
import co.paystack.android.Transaction;
import co.paystack.android.model.Card;
import co.paystack.android.model.Charge;

@RunWith(RobolectricTestRunner.class)
public class InvestmentTest {

    /**
     * These are the five card fields that must show "Required." when the form is empty; the amount
     * field is not one of them.
     */
    private static final int[] FORM = {R.id.emailField, R.id.cardNumberField, R.id.expiryMonthField,
            R.id.expiryYearField, R.id.cvvField};

    /**
     * This is the same preferences file the screen uses, opened from the application so that tests
     * can seed it and inspect it.
     */
    private static SharedPreferences myPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    private static String text(Investment screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Fills the form, taps Invest and waits for that many toasts. */
    private static Investment investWithTheFormFilled(int toasts) {
        Investment screen = Robolectric.buildActivity(Investment.class).setup().get();
        ((EditText) screen.findViewById(R.id.amount_invest)).setText("100");
        ((EditText) screen.findViewById(R.id.emailField)).setText("investor@example.com");
        ((EditText) screen.findViewById(R.id.cardNumberField)).setText("4084084084084081");
        ((EditText) screen.findViewById(R.id.expiryMonthField)).setText("11");
        ((EditText) screen.findViewById(R.id.expiryYearField)).setText("30");
        ((EditText) screen.findViewById(R.id.cvvField)).setText("408");
        screen.findViewById(R.id.invest_btn).performClick();
        // A card refused by the check gives one toast. A card that passes gives two: "Card is
        // Valid" and then the charge result.
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == toasts);
        return screen;
    }

    /** Test-only: a card that passes the check, so that the charge branches can be reached. */
    @Implements(Card.class)
    public static class ValidCard {
        /**
         * Always returning true skips the card check, so the test reaches the charge call.
         */
        @Implementation
        protected boolean isValid() { return true; }
    }

    /** Test-only: a payment service that approves the charge the stand-in would decline. */
    @Implements(PaystackSdk.class)
    public static class ApprovingPaystack {
        @Implementation
        protected static void chargeCard(Activity activity, Charge charge, Paystack.TransactionCallback callback) throws Exception {
            // The constructor that takes the reference string is not public, so it is opened
            // through reflection.
            Constructor<Transaction> made = Transaction.class.getDeclaredConstructor(String.class);
            made.setAccessible(true);
            // The callback succeeds at once, with no network call, and passes a reference that
            // starts with T, as the approved-charge test expects.
            callback.onSuccess(made.newInstance("T0123456789abcd"));
        }
    }

    @Test
    public void investRefusesTheExpiredTestCardAndChargesNothing() {
        Investment screen = investWithTheFormFilled(1);
        // Draining the main looper makes sure no queued work adds a toast after the one counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Card not Valid", ShadowToast.getTextOfLatestToast());
        assertFalse(myPrefs().contains("Invested"));
        // Nothing was invested, so the principal still reads $0.00.
        assertEquals("$0.00", text(screen, R.id.principle_amount));
    }

    @Test
    @Config(instrumentedPackages = "co.paystack.android", shadows = ValidCard.class)
    public void aDeclinedChargeToastsTheError() {
        // ApprovingPaystack is not installed here, so the charge goes to the payment service, and
        // its decline is toasted with the prefix "error: ".
        investWithTheFormFilled(2);
        assertTrue(ShadowToast.showedToast("Card is Valid"));
        assertEquals("error: Declined: the card was declined.", ShadowToast.getTextOfLatestToast());
        assertFalse(myPrefs().contains("Invested"));
    }

    @Test
    @Config(instrumentedPackages = "co.paystack.android", shadows = {ValidCard.class, ApprovingPaystack.class})
    public void anApprovedChargeToastsItsReference() {
        investWithTheFormFilled(2);
        // Only the prefix is checked; the reference itself is the fixed one given by
        // ApprovingPaystack.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Transaction Successful! payment reference: T"));
    }

    @Test
    public void anEmptyFormMarksEachFieldRequiredAndChargesNothing() {
        Investment screen = Robolectric.buildActivity(Investment.class).setup().get();
        screen.findViewById(R.id.invest_btn).performClick();
        for (int id : FORM) {
            // getError returns a CharSequence, hence String.valueOf; a missing error becomes
            // "null" and fails the assertion.
            assertEquals("Required.", String.valueOf(((EditText) screen.findViewById(id)).getError()));
        }
        // Empty fields stop the submit before any card-check toast.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void anInvestmentAccruesItsDailyProfitWhichWithdrawTransfers() {
        long day = 24 * 60 * 60 * 1000;
        // 5 * day / 2 is 216,000,000 ms, which is two and a half days.
        long due = System.currentTimeMillis() - 5 * day / 2;   // profit fell due two and a half days ago
        // commit() writes synchronously, so the values are in place when the activity reads them
        // during setup.
        myPrefs().edit().putBoolean("Invested", true).putString("Amount", "1000").putString("Profit", "1.5")
                .putLong("StartTime", due).commit();
        Investment screen = Robolectric.buildActivity(Investment.class).setup().get();
        // An existing investment hides the invest button.
        assertEquals(View.GONE, screen.findViewById(R.id.invest_btn).getVisibility());
        assertEquals("$1000", text(screen, R.id.principle_amount));
        // The screen shows the stored profit of 1.5, even though the stored value is then raised.
        assertEquals("1.5", text(screen, R.id.Amount));
        // 1.5 plus three days at 2.5 each gives 1.5 + 7.5 = 9.0.
        assertEquals("9.0", myPrefs().getString("Profit", ""));   // three days of 2.5 each
        // StartTime moves forward by whole days, from two and a half days ago to half a day ahead.
        assertEquals(due + 3 * day, myPrefs().getLong("StartTime", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0:11:59", text(screen, R.id.timer)); // the countdown to the next profit

        // The first withdrawal records transfer number 1 for the shown $1.5 and sets the profit to
        // 0.00.
        screen.findViewById(R.id.withdraw).performClick();
        assertEquals("Amount Transfered", ShadowToast.getTextOfLatestToast());
        assertEquals(1, myPrefs().getInt("Transaction_Number", 0));
        assertEquals("$1.5", myPrefs().getString("Transfer_Amount1", ""));
        assertEquals("0.00", myPrefs().getString("Profit", ""));
        assertEquals("0.00", text(screen, R.id.Amount));

        // With the profit at 0.00 the second withdrawal is refused: the transaction number stays 1
        // and no Transfer_Amount2 is written.
        screen.findViewById(R.id.withdraw).performClick();
        assertEquals("Sorry you don't have enough amount for transaction", ShadowToast.getTextOfLatestToast());
        assertEquals(1, myPrefs().getInt("Transaction_Number", 0));
        assertNull(myPrefs().getString("Transfer_Amount2", null));
    }
}
