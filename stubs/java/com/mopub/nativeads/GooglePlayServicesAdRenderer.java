// Stand-in for the AdMob mediation adapter's native ad renderer: keeps its MediaViewBinder (no ad ever arrives to render).
package com.mopub.nativeads;

public class GooglePlayServicesAdRenderer implements MoPubAdRenderer {

    private final MediaViewBinder viewBinder;

    public GooglePlayServicesAdRenderer(MediaViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }
}
