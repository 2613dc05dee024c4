// Stand-in for the Pangle mediation adapter's native ad renderer: keeps its PangleAdViewBinder (no ad ever arrives to render).
package com.mopub.nativeads;

public class PangleAdRenderer implements MoPubAdRenderer {

    private final PangleAdViewBinder viewBinder;

    public PangleAdRenderer(PangleAdViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }
}
