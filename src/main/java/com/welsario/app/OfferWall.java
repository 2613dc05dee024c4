/*
 * Offers two earning sources from third-party SDKs: the ayeT offerwall, which onCreate initializes
 * and the offers row opens, and Tapjoy, which connects when the tasks row is tapped. A successful
 * Tapjoy connect registers this activity, requests content for the "video_unit" placement with a
 * video listener and installs an earned-currency listener that toasts the reward. The activity
 * itself is the placement listener and the currency-balance listener, so request results and
 * balance replies land in its own methods, mostly as log lines. When placement content is
 * dismissed, it asks for the balance again and requests a fresh placement with the same video
 * listener.
 */
package com.welsario.app;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ayetstudios.publishersdk.AyetSdk;
import com.ayetstudios.publishersdk.interfaces.UserBalanceCallback;
import com.ayetstudios.publishersdk.messages.SdkUserBalance;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;
import com.tapjoy.TapjoyLog;

import java.util.Hashtable;

public class OfferWall extends AppCompatActivity implements TJGetCurrencyBalanceListener, TJPlacementListener {
    private TJPlacement offerwallPlacement;
    /**
     * Placement for the "video_unit" content; it is replaced with a new one after each dismissal.
     */
    private TJPlacement directPlayPlacement;
    private TJPlacement examplePlacement;
    /**
     * Set to true once Tapjoy reports earned currency.
     */
    private boolean earnedCurrency = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialized before the layout is set; its callbacks only log the available, spent and
        // pending balances or a failure.
        AyetSdk.init(this.getApplication(), "username (optional)", new UserBalanceCallback() {
            public void initializationFailed() {
                Log.d("AyetSdk", "initializationFailed - please check APP API KEY & internet connectivity");
            }

            public void userBalanceInitialized(SdkUserBalance balance) {
                Log.d("AyetSdk", "SDK initialization successful");
                Log.d("AyetSdk", "userBalanceInitialized - available balance: " + balance.getAvailableBalance());
                Log.d("AyetSdk", "userBalanceInitialized - spent balance: " + balance.getSpentBalance());
                Log.d("AyetSdk", "userBalanceInitialized - pending balance: " + balance.getPendingBalance());
            }

            public void userBalanceChanged(SdkUserBalance balance) {
                Log.d("AyetSdk", "userBalanceChanged - available balance: " + balance.getAvailableBalance());
            }
        });
        setContentView(R.layout.activity_offer_wall);

        LinearLayout offers = findViewById(R.id.offers);
        LinearLayout tasks = findViewById(R.id.tasks);


        offers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the ayeT offerwall under the placement name "OfferWall".
                AyetSdk.showOfferwall(OfferWall.this.getApplication(), "OfferWall");
            }
        });
    // Tapjoy is connected only when the tasks row is tapped, and each tap calls connect again.
    tasks.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            connectToTapjoy();
        }
    });


    }
    private void connectToTapjoy() {
        Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
        // Turns on SDK logging for this connection.
        connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
        Tapjoy.connect(this, "YOUR_TAPJOY_SDK_KEY", connectFlags, new TJConnectListener() {
            @Override
            public void onConnectSuccess() {
                // Qualified with OfferWall.this because the anonymous listener has its own method
                // of the same name; an unqualified call would call the listener's method itself.
                OfferWall.this.onConnectSuccess();
            }

            @Override
            public void onConnectFailure() {
                OfferWall.this.onConnectFail();
            }
        });
    }

    public void onConnectFail() {
        Log.e("TAG", "Tapjoy connect call failed");
    }

    public void onConnectSuccess() {
        Toast.makeText(this, "Connect Success", Toast.LENGTH_SHORT).show();
        // Tapjoy is told the current activity before the placement is created.
        Tapjoy.setActivity(this);
        // Passing this makes the activity the placement listener, so onRequestSuccess,
        // onContentDismiss and the other placement callbacks are called on it.
        directPlayPlacement = Tapjoy.getPlacement("video_unit", this);
        directPlayPlacement.setVideoListener(new TJPlacementVideoListener() {
            @Override
            public void onVideoStart(TJPlacement placement) {
                Log.i("TAG", "Video has started has started for: " + placement.getName());
            }

            @Override
            public void onVideoError(TJPlacement placement, String errorMessage) {
                Log.i("TAG", "Video error: " + errorMessage + " for " + placement.getName());
            }

            @Override
            public void onVideoComplete(TJPlacement placement) {
                Log.i("TAG", "Video has completed for: " + placement.getName());
                // Refresh the currency balance after the video
                Tapjoy.getCurrencyBalance(OfferWall.this);
            }
        });
        // requestContent only loads content; the result arrives in onRequestSuccess or
        // onRequestFailure.
        directPlayPlacement.requestContent();
        Tapjoy.setEarnedCurrencyListener(new TJEarnedCurrencyListener() {
            @Override
            public void onEarnedCurrency(String currencyName, int amount) {
                earnedCurrency = true;
                // The amount and currency name come straight from the callback; for example, 50
                // and "coins" give "You've just earned 50 coins".
                showPopupMessage("You've just earned " + amount + " " + currencyName);
            }
        });

    }
    @Override
    public void onGetCurrencyBalanceResponse(String currencyName, int balance) {
        Log.i("TAG", "currencyName: " + currencyName);
        Log.i("TAG", "balance: " + balance);
    }

    @Override
    public void onGetCurrencyBalanceResponseFailure(String error) {
    }

    @Override
    public void onContentReady(TJPlacement placement) {
    }

    @Override
    public void onRequestSuccess(TJPlacement placement) {
        Log.i("TAG", "Tapjoy on request success, contentAvailable: " + placement.isContentAvailable());
    }

    @Override
    public void onRequestFailure(TJPlacement placement, TJError error) {
        Log.i("TAG", "Tapjoy send event " + placement.getName() + " failed with error: " + error.message);
    }

    @Override
    public void onContentShow(TJPlacement placement) {
    }

    @Override
    public void onContentDismiss(TJPlacement placement) {
        Log.i("TAG", "Tapjoy direct play content did disappear");
        // The reply to this request arrives in onGetCurrencyBalanceResponse on this activity.
        Tapjoy.getCurrencyBalance(this);
        Tapjoy.setActivity(this);
        // A new placement object replaces the dismissed one, gets the same video listener and
        // requests content again.
        directPlayPlacement = Tapjoy.getPlacement("video_unit", this);
        directPlayPlacement.setVideoListener(new TJPlacementVideoListener() {
            @Override
            public void onVideoStart(TJPlacement placement) {
                Log.i("TAG", "Video has started has started for: " + placement.getName());
            }

            @Override
            public void onVideoError(TJPlacement placement, String errorMessage) {
                Log.i("TAG", "Video error: " + errorMessage + " for " + placement.getName());
            }

            @Override
            public void onVideoComplete(TJPlacement placement) {
                Log.i("TAG", "Video has completed for: " + placement.getName());
                // Refresh the currency balance after the video
                Tapjoy.getCurrencyBalance(OfferWall.this);
            }
        });
        directPlayPlacement.requestContent();
    }

    @Override
    public void onClick(TJPlacement placement) {
        // Logged through TapjoyLog rather than android.util.Log, unlike the other callbacks.
        TapjoyLog.i("TAG", "onClick for direct play placement " + placement.getName());

    }

    @Override
    public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
    }

    @Override
    public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
    }
    private void showPopupMessage(final String messageToShow)
    {
        // runOnUiThread lets callers on any thread post the toast; on the UI thread it runs at
        // once.
        OfferWall.this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Toast messageToast = Toast.makeText(getApplicationContext(), messageToShow, Toast.LENGTH_SHORT);
                // Centers the toast on screen with no offset.
                messageToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                messageToast.show();
            }
        });
    }
}
