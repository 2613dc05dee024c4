// Stand-in for MoPub's ViewBinder: the layout and view ids a native ad would be drawn into.
// No ad is ever drawn here, so the builder keeps none of the ids.
package com.mopub.nativeads;

public class ViewBinder {

    public static class Builder {
        public Builder(int layoutId) { }

        public Builder titleId(int id) { return this; }
        public Builder textId(int id) { return this; }
        public Builder mainImageId(int id) { return this; }
        public Builder iconImageId(int id) { return this; }
        public Builder callToActionId(int id) { return this; }
        public Builder privacyInformationIconImageId(int id) { return this; }
        public Builder sponsoredTextId(int id) { return this; }

        public ViewBinder build() { return new ViewBinder(); }
    }
}
