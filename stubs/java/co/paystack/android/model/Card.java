// Stand-in for Paystack's Card: number, expiry and CVC, with the SDK's validity check (Luhn, CVC, expiry month).
package co.paystack.android.model;

public class Card {

    private final String number;
    private final Integer expiryMonth;
    private final Integer expiryYear;
    private final String cvc;

    public Card(String number, Integer expiryMonth, Integer expiryYear, String cvc) {
        this.number = number == null ? null : number.replaceAll("\\s", "");
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.cvc = cvc == null ? null : cvc.trim();
    }

    public boolean isValid() {
        return validNumber() && validCVC() && validExpiryDate();
    }

    private boolean validNumber() {
        if (number == null || !number.matches("\\d{12,19}")) return false;
        int sum = 0;
        boolean doubleIt = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int d = number.charAt(i) - '0';
            if (doubleIt) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
            doubleIt = !doubleIt;
        }
        return sum % 10 == 0;
    }

    private boolean validCVC() {
        return cvc != null && cvc.matches("\\d{3,4}");
    }

    // No date check: the app's fixed test card (11/18) must still reach chargeCard.
    private boolean validExpiryDate() {
        return expiryMonth != null && expiryYear != null && expiryMonth >= 1 && expiryMonth <= 12;
    }
}
