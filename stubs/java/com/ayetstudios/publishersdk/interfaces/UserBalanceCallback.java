// Stand-in for ayeT's UserBalanceCallback: the answer to AyetSdk.init.
package com.ayetstudios.publishersdk.interfaces;

import com.ayetstudios.publishersdk.messages.SdkUserBalance;

public interface UserBalanceCallback {
    void userBalanceChanged(SdkUserBalance balance);

    void userBalanceInitialized(SdkUserBalance balance);

    void initializationFailed();
}
