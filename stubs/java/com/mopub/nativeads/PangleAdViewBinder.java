// Stand-in for the Pangle mediation adapter's PangleAdViewBinder: the layout and view ids a Pangle native ad would use.
// No ad is ever drawn here, so the builder keeps none of the ids.
package com.mopub.nativeads;

public class PangleAdViewBinder {

    public static class Builder {
        public Builder(int layoutId) { }

        public Builder callToActionId(int id) { return this; }
        public Builder decriptionTextId(int id) { return this; }
        public Builder iconImageId(int id) { return this; }
        public Builder titleId(int id) { return this; }
        public Builder mediaViewIdId(int id) { return this; }

        public PangleAdViewBinder build() { return new PangleAdViewBinder(); }
    }
}
