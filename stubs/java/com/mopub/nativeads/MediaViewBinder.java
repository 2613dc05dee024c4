// Stand-in for MoPub's MediaViewBinder: the layout and view ids a video native ad would be drawn into.
// No ad is ever drawn here, so the builder keeps none of the ids.
package com.mopub.nativeads;

public class MediaViewBinder {

    public static class Builder {
        public Builder(int layoutId) { }

        public Builder titleId(int id) { return this; }
        public Builder textId(int id) { return this; }
        public Builder mediaLayoutId(int id) { return this; }
        public Builder iconImageId(int id) { return this; }
        public Builder callToActionId(int id) { return this; }
        public Builder privacyInformationIconImageId(int id) { return this; }
        public Builder sponsoredTextId(int id) { return this; }

        public MediaViewBinder build() { return new MediaViewBinder(); }
    }
}
