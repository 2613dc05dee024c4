// Stand-in for AdMob's AdLoader: the app only declares a field of this type.
package com.google.android.gms.ads;

public class AdLoader {

    private AdLoader() {
    }
}
