// Stand-in for Tapjoy's TJEarnedCurrencyListener: never called here, since nothing can be earned.
package com.tapjoy;

public interface TJEarnedCurrencyListener {
    void onEarnedCurrency(String currencyName, int amount);
}
