// Stand-in for MoPub's RequestParameters: the app passes only null to MoPubNative.makeRequest.
package com.mopub.nativeads;

public class RequestParameters {
}
