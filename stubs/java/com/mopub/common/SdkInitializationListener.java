// Stand-in for MoPub's SdkInitializationListener: called once MoPub.initializeSdk completes.
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
