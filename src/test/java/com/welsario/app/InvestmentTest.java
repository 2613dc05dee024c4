package com.welsario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import co.paystack.android.PaystackSdk;

@RunWith(RobolectricTestRunner.class)
public class InvestmentTest {

    private static final int[] FORM = {R.id.emailField, R.id.cardNumberField, R.id.expiryMonthField,
            R.id.expiryYearField, R.id.cvvField};

    private static SharedPreferences myPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    private static String text(Investment screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Investment investWithTheFormFilled() {
        Investment screen = Robolectric.buildActivity(Investment.class).setup().get();
        ((EditText) screen.findViewById(R.id.amount_invest)).setText("100");
        ((EditText) screen.findViewById(R.id.emailField)).setText("investor@example.com");
        ((EditText) screen.findViewById(R.id.cardNumberField)).setText("4084084084084081");
        ((EditText) screen.findViewById(R.id.expiryMonthField)).setText("11");
        ((EditText) screen.findViewById(R.id.expiryYearField)).setText("30");
        ((EditText) screen.findViewById(R.id.cvvField)).setText("408");
        screen.findViewById(R.id.invest_btn).performClick();
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 2);
        return screen;
    }

    @After
    public void declineAgain() {
        PaystackSdk.testApprovesCharges = false;
    }

    @Test
    public void investChargesTheTestCardWhichTheStandInDeclines() {
        Investment screen = investWithTheFormFilled();
        assertTrue(ShadowToast.showedToast("Card is Valid"));
        assertEquals("error: Declined: the card was declined.", ShadowToast.getTextOfLatestToast());
        assertFalse(myPrefs().contains("Invested"));
        assertEquals("$0.00", text(screen, R.id.principle_amount));
    }

    @Test
    public void anApprovedChargeToastsItsReference() {
        PaystackSdk.testApprovesCharges = true;
        investWithTheFormFilled();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Transaction Successful! payment reference: T"));
    }

    @Test
    public void anEmptyFormMarksEachFieldRequiredAndChargesNothing() {
        Investment screen = Robolectric.buildActivity(Investment.class).setup().get();
        screen.findViewById(R.id.invest_btn).performClick();
        for (int id : FORM) {
            assertEquals("Required.", String.valueOf(((EditText) screen.findViewById(id)).getError()));
        }
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void anInvestmentAccruesItsDailyProfitWhichWithdrawTransfers() {
        myPrefs().edit().putBoolean("Invested", true).putString("Amount", "1000").putString("Profit", "1.5")
                .putLong("StartTime", 1000).commit();
        Investment screen = Robolectric.buildActivity(Investment.class).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.invest_btn).getVisibility());
        assertEquals("$1000", text(screen, R.id.principle_amount));
        assertEquals("1.5", text(screen, R.id.Amount));
        assertEquals("4.0", myPrefs().getString("Profit", ""));
        assertTrue(myPrefs().getLong("StartTime", 0) > System.currentTimeMillis());

        screen.findViewById(R.id.withdraw).performClick();
        assertEquals("Amount Transfered", ShadowToast.getTextOfLatestToast());
        assertEquals(1, myPrefs().getInt("Transaction_Number", 0));
        assertEquals("$1.5", myPrefs().getString("Transfer_Amount1", ""));
        assertEquals("0.00", myPrefs().getString("Profit", ""));
        assertEquals("0.00", text(screen, R.id.Amount));

        screen.findViewById(R.id.withdraw).performClick();
        assertEquals("Sorry you don't have enough amount for transaction", ShadowToast.getTextOfLatestToast());
        assertEquals(1, myPrefs().getInt("Transaction_Number", 0));
        assertNull(myPrefs().getString("Transfer_Amount2", null));
    }
}
