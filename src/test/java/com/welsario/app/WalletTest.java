/*
 * Checks the wallet screen and the withdrawal request against the rewards server under
 * Robolectric. Each test makes a fresh player with TestSupport.newPlayer, which saves that
 * player's email and id in prefs, and then opens WalletActivity. The wallet shows the points and
 * their USD value once the server answers, and the asserted values imply 500 points to one USD and
 * a 15 USD minimum. Cashing out passes the amount and the points as string extras to
 * RequestWithdrawalActivity, which sends the request and reopens the wallet. After that the test
 * expects a score of 0 and one row in the history.
 */
package com.welsario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welsario.app.trivia.Activity.RequestWithdrawalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    private static String text(WalletActivity wallet, int id) {
        return ((TextView) wallet.findViewById(id)).getText().toString();
    }

    /**
     * Builds a wallet and polls until the points text equals the expected string and the USD
     * amount is visible, which means the player data has loaded.
     */
    private static WalletActivity openWallet(String points) {
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        TestSupport.waitFor(() -> text(wallet, R.id.tvAmount2).equals(points)
                && wallet.findViewById(R.id.tvAmount).getVisibility() == View.VISIBLE);
        return wallet;
    }

    @Test
    public void walletShowsThePointsAndTheirBalance() throws Exception {
        TestSupport.newPlayer(RuntimeEnvironment.getApplication(), 8000);
        WalletActivity wallet = openWallet("8000");
        // 8000 points at 500 per USD gives 16 USD, shown with four decimals.
        assertEquals("16.0000 USD", text(wallet, R.id.tvAmount));

        TestSupport.newPlayer(RuntimeEnvironment.getApplication(), 1000000);
        WalletActivity rich = openWallet("1000000");
        assertEquals("2000.0000 USD", text(rich, R.id.tvAmount));   // the server's 500 points per USD
    }

    @Test
    public void cashOutRequestsTheWithdrawalWhichTheHistoryThenLists() throws Exception {
        TestSupport.newPlayer(RuntimeEnvironment.getApplication(), 8000);
        WalletActivity wallet = openWallet("8000");
        // The view with id textView17 is the cash-out control; 8000 points, which is 16 USD, is
        // above the 15 USD minimum, so the request screen opens.
        wallet.findViewById(R.id.textView17).performClick();
        Intent request = shadowOf(wallet).getNextStartedActivity();
        assertEquals(RequestWithdrawalActivity.class.getName(), request.getComponent().getClassName());
        // The amount extra uses two decimals, unlike the four shown on the wallet.
        assertEquals("16.00", request.getStringExtra("amount"));
        assertEquals("8000", request.getStringExtra("points"));
        assertTrue(wallet.isFinishing());

        RequestWithdrawalActivity screen = Robolectric.buildActivity(RequestWithdrawalActivity.class, request).setup().get();
        ((EditText) screen.findViewById(R.id.rwMethodTxt)).setText("PayPal");
        ((EditText) screen.findViewById(R.id.rwAccountTxt)).setText("me@example.com");
        screen.findViewById(R.id.rwSendButton).performClick();
        TestSupport.waitFor(screen::isFinishing);
        assertEquals("Withdrawal requested", ShadowToast.getTextOfLatestToast());
        assertEquals(WalletActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // All 8000 points were withdrawn, so the player's score on the server is expected to be 0.
        assertEquals(0, TestSupport.playerScore(screen));

        WalletActivity after = openWallet("0");
        RecyclerView history = after.findViewById(R.id.listview);
        // The player is new, so once loaded its history holds exactly this one withdrawal.
        TestSupport.waitFor(() -> history.getAdapter().getItemCount() == 1);
        // RecyclerView creates view holders only during layout, so the list is measured and laid
        // out by hand before its first row is read; without this, findViewHolderForAdapterPosition
        // returns null.
        history.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        history.layout(0, 0, 1080, 1920);
        View row = history.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("16.00", ((TextView) row.findViewById(R.id.ctAmountTxt)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.ctDateTxt)).getText().length() > 0);
        assertEquals(View.GONE, after.findViewById(R.id.withdrawal_empty).getVisibility());
        assertEquals(View.VISIBLE, history.getVisibility());
    }

    @Test
    public void belowTheMinimumCashOutOnlyToastsAndAnEmptyHistoryShowsItsText() throws Exception {
        TestSupport.newPlayer(RuntimeEnvironment.getApplication(), 7400);
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        wallet.findViewById(R.id.textView17).performClick();
        assertNull(shadowOf(wallet).getNextStartedActivity());

        TestSupport.waitFor(() -> text(wallet, R.id.tvAmount2).equals("7400")
                && wallet.findViewById(R.id.listview).getVisibility() == View.GONE);
        // 7400 points at 500 per USD is 14.8 USD, below the 15 USD minimum, so the next tap only
        // shows a toast.
        assertEquals("14.8000 USD", text(wallet, R.id.tvAmount));
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.withdrawal_empty).getVisibility());
        wallet.findViewById(R.id.textView17).performClick();
        assertEquals("Minimum Withdrawal is 15 USD", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(wallet).getNextStartedActivity());
    }

    @Test
    public void aWithdrawalNeedsMethodAndAccountAndNoMorePointsThanThePlayerHas() throws Exception {
        TestSupport.newPlayer(RuntimeEnvironment.getApplication(), 100);
        Intent request = new Intent().putExtra("amount", "16.00").putExtra("points", "8000");
        RequestWithdrawalActivity screen = Robolectric.buildActivity(RequestWithdrawalActivity.class, request).setup().get();
        assertEquals("Amount: 16.00", ((TextView) screen.findViewById(R.id.rwAmountTxt)).getText().toString());
        // The empty-field alert is checked without waiting, so it is raised before any server
        // answer.
        screen.findViewById(R.id.rwSendButton).performClick();
        assertEquals("Please type the payment method and your account.", TestSupport.latestAlertMessage());

        ((EditText) screen.findViewById(R.id.rwMethodTxt)).setText("PayPal");
        ((EditText) screen.findViewById(R.id.rwAccountTxt)).setText("me@example.com");
        screen.findViewById(R.id.rwSendButton).performClick();
        // The request asks for 8000 points while the player has 100, so it is refused; the refusal
        // comes later and is polled for, and the score must stay at 100 with no screen started.
        TestSupport.waitFor(() -> "Not enough points".equals(TestSupport.latestAlertMessage()));
        assertEquals(100, TestSupport.playerScore(screen));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
