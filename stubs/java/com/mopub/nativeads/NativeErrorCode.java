// Stand-in for MoPub's NativeErrorCode: the reason given to onNativeFail.
package com.mopub.nativeads;

public enum NativeErrorCode {
    NETWORK_NO_FILL("No ads found.");

    private final String message;

    NativeErrorCode(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
