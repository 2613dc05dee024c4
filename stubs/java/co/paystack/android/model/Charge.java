// Stand-in for Paystack's Charge: the card, email and amount (in kobo) of a charge.
package co.paystack.android.model;

public class Charge {

    private Card card;
    private String email;
    private int amount;

    public Charge setCard(Card card) {
        this.card = card;
        return this;
    }

    public Charge setEmail(String email) {
        this.email = email;
        return this;
    }

    public Charge setAmount(int amount) {
        this.amount = amount;
        return this;
    }
}
