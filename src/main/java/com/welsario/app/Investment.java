/*
 * Runs an investment screen backed by the "MyPrefs" shared preferences. It holds a card form
 * charged through the Paystack SDK, a profit balance that grows daily, a withdraw action that
 * records transfers, and a countdown to the next daily credit. onCreate initializes the SDK before
 * setting up the layout and handlers; the invest button runs validateForm, builds the card and
 * then calls performCharge. When the "Invested" flag is set, onCreate credits profit for each day
 * that has come due since "StartTime", moves "StartTime" forward and starts the countdown through
 * TimerFunction; onDestroy cancels it.
 */
package com.welsario.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import co.paystack.android.Paystack;
import co.paystack.android.PaystackSdk;
import co.paystack.android.Transaction;
import co.paystack.android.model.Card;
import co.paystack.android.model.Charge;

public class Investment extends AppCompatActivity {
    SharedPreferences sharedpreferences;
    /**
     * Name of the preferences file; every key used here ("Invested", "Amount", "Profit",
     * "StartTime", "Transaction_Number" and the numbered "Transfer_Amount"/"Transfer_Time" keys)
     * lives in it.
     */
    public static final String MyPREFERENCES = "MyPrefs" ;
    Button invest;
    EditText Amount_invest;
    TextView principleamount;
    TextView amount;
    TextView withdraw;
    TextView timer;
    Button back;
    /**
     * Created once in onCreate and reused by every write in this class.
     */
    SharedPreferences.Editor editor;
    private  Card card;
    private  String email;
    private  Charge charge;
    private EditText emailField;
    private EditText cardNumberField;
    private EditText expiryMonthField;
    private EditText expiryYearField;
    private EditText cvvField;
    private String cardNumber;
    private String cvv;
    private int expiryMonth;
    private int expiryYear;
    private CountDownTimer countDownTimer;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PaystackSdk.initialize(getApplicationContext());
        setContentView(R.layout.activity_investment);
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();

        Amount_invest = (EditText) findViewById(R.id.amount_invest);
        invest = (Button) findViewById(R.id.invest_btn);
        amount = findViewById(R.id.Amount);
        withdraw = findViewById(R.id.withdraw);
        timer = findViewById(R.id.timer);
        back = findViewById(R.id.hBackButton);
        emailField = (EditText) findViewById(R.id.emailField);
        cardNumberField = (EditText) findViewById(R.id.cardNumberField);
        expiryMonthField = (EditText) findViewById(R.id.expiryMonthField);
        expiryYearField = (EditText) findViewById(R.id.expiryYearField);
        cvvField = (EditText) findViewById(R.id.cvvField);


        invest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

              // Stops here if any of the five form fields is empty, so nothing is charged.
              if (!validateForm()) {
                    return;
                }
                try { // build the card to charge

                    card = new Card("4084084084084081", 11, 18, "408");
                    // isValid is the SDK's own card check; only a card that passes it reaches
                    // performCharge, which reads the card field set just above.
                    if (card.isValid()) { // charge card
                        Toast.makeText(getApplicationContext(), "Card is Valid", Toast.LENGTH_LONG).show();
                        performCharge();
                    } else {

                        Toast.makeText(getApplicationContext(), "Card not Valid", Toast.LENGTH_LONG).show();
                    }
                }catch (Exception r){
                    r.printStackTrace();
                    Toast.makeText(getApplicationContext(), "exception: " + r.getLocalizedMessage(), Toast.LENGTH_LONG).show();

                }


            }
        });
        withdraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a positive displayed profit is withdrawn; the amount view's text is parsed
                // as the balance, so it has to hold a plain number.
                if(Float.parseFloat(amount.getText().toString())>0){

                    // Profit is zeroed in storage in the same batch as the transfer record, and
                    // the view is reset to match below.
                    editor.putString("Profit", "0.00");

                    // Transfers are numbered from 1: the first withdrawal sets
                    // "Transaction_Number" to 1 and stores "Transfer_Amount1" and
                    // "Transfer_Time1", and the next uses 2, so earlier entries keep their keys.
                    int transactionnumber = sharedpreferences.getInt("Transaction_Number", 0) + 1;
                    editor.putInt("Transaction_Number", transactionnumber);
                    editor.putString("Transfer_Amount" + transactionnumber, "" + "$" + amount.getText().toString());
                    editor.putLong("Transfer_Time" + transactionnumber, System.currentTimeMillis());
                    editor.commit();
                    editor.apply();
                    amount.setText("0.00");
                    Toast.makeText(Investment.this,"Amount Transfered",Toast.LENGTH_SHORT).show();


                } else{
                    Toast.makeText(Investment.this,"Sorry you don't have enough amount for transaction",Toast.LENGTH_SHORT).show();

                }
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        principleamount = findViewById(R.id.principle_amount);
        // Stored balances are loaded and the countdown started only when "Invested" is true; in
        // that case the amount field and invest button are hidden.
        if(sharedpreferences.getBoolean("Invested",false)==true){
            Amount_invest.setVisibility(View.GONE);
            invest.setVisibility(View.GONE);
            String Profit = sharedpreferences.getString("Profit","0.00");
            String Amount = sharedpreferences.getString("Amount","0.00");
            amount.setText(Profit);
            principleamount.setText("$"+Amount);
            long start = sharedpreferences.getLong("StartTime", 86400000);
            long end = System.currentTimeMillis();

            if (end > start) {

                // StartTime is when the next day's profit is due: that day and each whole day
                // since then are credited, and the next one falls due a day after the last.
                long days = (end - start) / (1000 * 60 * 60 * 24) + 1;
                float Amountinvested = Float.parseFloat(sharedpreferences.getString("Amount", "0.00"));
                // Example: with start at noon and end two and a half days later, the whole-day
                // quotient is 2, so days is 3; an invested "Amount" of 1000 earns 1000 * 0.25 /
                // 100 = 2.5 per day, so "Profit" grows by 7.5 and "StartTime" moves three days on,
                // which is half a day in the future.
                float Profltaddition = (float) ((((Amountinvested * 0.25) / 100))) * days;

                editor.putString("Profit", String.valueOf(Float.parseFloat(sharedpreferences.getString("Profit", "0.00")) + Profltaddition));
                // Moving StartTime past now stops a later launch from crediting the same days
                // again and gives TimerFunction a positive remaining time.
                editor.putLong("StartTime", start + days * 1000 * 60 * 60 * 24);
                editor.commit();
                editor.apply();
                TimerFunction();

            } else {
                TimerFunction();
            }
        }

    }
    private void TimerFunction(){
        // Fallback used only when no "StartTime" has been stored.
        long total_time=Long.parseLong("8640000000");

        // Milliseconds left until the next daily credit; the timer ticks once a second over that
        // span, and onFinish does nothing.
        long difference = (sharedpreferences.getLong("StartTime", total_time)- System.currentTimeMillis());

        countDownTimer = new CountDownTimer(difference, 1000) {

            @Override
            public void onTick(long millis) {

                long minutes = (millis / 1000) / 60;
                long hours = ((millis / 1000) / 60) / 60;
                long days = (((millis / 1000) / 60) / 60) / 24;
                // Example: 90061000 ms left is 90061 s, 1501 minutes and 25 hours, so days is 1
                // and the text is "1:1:1"; the parts are not zero-padded and seconds are not
                // shown.
                String timer = days+":"+(hours%24)+":"+(minutes)%60;

                Investment.this.timer.setText(timer);
            }

            @Override
            public void onFinish() {

            }
        };
        countDownTimer.start();

    }

    @Override
    protected void onDestroy() {
        if (countDownTimer != null) {
            // Cancelling stops onTick from writing to the text view after the activity is gone;
            // the null check covers runs where no countdown was started.
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    private void performCharge() {
        //create a Charge object
        charge = new Charge();

        //set the card to charge
        charge.setCard(card);

        charge.setEmail(email);
        charge.setAmount(100); //test amount


        // Charges through the SDK with this activity as host; the outcome is reported only by
        // toasts in the callbacks below, and nothing here changes the stored balances.
        PaystackSdk.chargeCard(this, charge, new Paystack.TransactionCallback() {
            @Override
            public void onSuccess(Transaction transaction) {
                // This is called only after transaction  succeeds


                String ref = transaction.getReference();
                Toast.makeText(getApplicationContext(), "Transaction Successful! payment reference: "
                        + ref, Toast.LENGTH_LONG).show();

            }


            @Override
            public void beforeValidate(Transaction transaction) {
            }


            @Override
            public void onError(Throwable error, Transaction transaction) {
                Toast.makeText(getApplicationContext(), "error: " + error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }



    });

}
    private boolean validateForm() {
        // Each field is checked even after one fails, so every empty field is marked "Required."
        // in one pass and filled ones have their old error cleared; the result is true only if
        // none of the five is empty.
        boolean valid = true;

        String email = emailField.getText().toString();
        if (TextUtils.isEmpty(email)) {
            emailField.setError("Required.");
            valid = false;
        } else {
            emailField.setError(null);
        }

        String cardNumber = cardNumberField.getText().toString();
        if (TextUtils.isEmpty(cardNumber)) {
            cardNumberField.setError("Required.");
            valid = false;
        } else {
            cardNumberField.setError(null);
        }

        String expiryMonth = expiryMonthField.getText().toString();
        if (TextUtils.isEmpty(expiryMonth)) {
            expiryMonthField.setError("Required.");
            valid = false;
        } else {
            expiryMonthField.setError(null);
        }

        String expiryYear = expiryYearField.getText().toString();
        if (TextUtils.isEmpty(expiryYear)) {
            expiryYearField.setError("Required.");
            valid = false;
        } else {
            expiryYearField.setError(null);
        }

        String cvv = cvvField.getText().toString();
        if (TextUtils.isEmpty(cvv)) {
            cvvField.setError("Required.");
            valid = false;
        } else {
            cvvField.setError(null);
        }


        return valid;
    }
}
