/*
 * Holds a withdrawal's amount and date as strings ready to show, fixed when the object is built.
 */
package com.welsario.app;

/**
 * One withdrawal of the wallet history.
 */
public class TransactionModel {

    private String amount;
    private String date;

    public TransactionModel(String amount, String date) {
        this.amount = amount;
        this.date = date;
    }

    public String getAmount() {
        return amount;
    }

    public String getDate() {
        return date;
    }
}
