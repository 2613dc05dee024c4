// Stand-in for AdMob's InitializationStatus: what MobileAds.initialize hands to its listener (no adapters here).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
