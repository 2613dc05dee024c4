// Stand-in for Tapjoy's TJPlacementVideoListener: never called here, since no video plays.
package com.tapjoy;

public interface TJPlacementVideoListener {
    void onVideoStart(TJPlacement placement);

    void onVideoError(TJPlacement placement, String errorMessage);

    void onVideoComplete(TJPlacement placement);
}
