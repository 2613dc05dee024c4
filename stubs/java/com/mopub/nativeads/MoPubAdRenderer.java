// Stand-in for MoPub's MoPubAdRenderer: what MoPubNative.registerAdRenderer accepts (no ad ever arrives to render).
package com.mopub.nativeads;

public interface MoPubAdRenderer {
}
