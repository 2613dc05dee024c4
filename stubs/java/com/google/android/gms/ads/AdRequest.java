// Stand-in for AdMob's AdRequest: an empty request; ERROR_CODE_NO_FILL is what every load answers.
package com.google.android.gms.ads;

public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
