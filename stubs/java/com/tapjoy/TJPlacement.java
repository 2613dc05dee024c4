// Stand-in for Tapjoy's TJPlacement: every content request ends in onRequestFailure (no content), posted on the main looper.
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

/**
 * isContentAvailable is fixed at false; Tapjoy's real placement gives true once requested content
 * loads.
 */
public class TJPlacement {

    private final String name;
    private final TJPlacementListener listener;
    private TJPlacementVideoListener videoListener;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public void setVideoListener(TJPlacementVideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public void requestContent() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRequestFailure(TJPlacement.this, new TJError(204, "No content available"));
                }
            }
        });
    }

    public boolean isContentAvailable() {
        return false;
    }
}
