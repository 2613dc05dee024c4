// Stand-in for the Verizon mediation adapter's native ad renderer: keeps its ViewBinder (no ad ever arrives to render).
package com.mopub.nativeads;

public class VerizonNativeAdRenderer implements MoPubAdRenderer {

    private final ViewBinder viewBinder;

    public VerizonNativeAdRenderer(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }
}
