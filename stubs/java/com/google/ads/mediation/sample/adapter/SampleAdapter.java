// Stand-in for AdMob's sample mediation adapter: only its extras Bundle builder, which WalletActivity calls.
package com.google.ads.mediation.sample.adapter;

import android.os.Bundle;

public class SampleAdapter {

    public static final class MediationExtrasBundleBuilder {

        private int income;
        private boolean shouldAddAwesomeSauce;

        public MediationExtrasBundleBuilder setIncome(int income) {
            this.income = income;
            return this;
        }

        public MediationExtrasBundleBuilder setShouldAddAwesomeSauce(boolean shouldAddAwesomeSauce) {
            this.shouldAddAwesomeSauce = shouldAddAwesomeSauce;
            return this;
        }

        public Bundle build() {
            Bundle extras = new Bundle();
            extras.putInt("income", income);
            extras.putBoolean("awesome_sauce", shouldAddAwesomeSauce);
            return extras;
        }
    }
}
