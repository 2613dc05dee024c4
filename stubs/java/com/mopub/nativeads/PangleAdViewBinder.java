// Stand-in for the Pangle mediation adapter's PangleAdViewBinder: the layout and view ids a Pangle native ad would use.
package com.mopub.nativeads;

public class PangleAdViewBinder {

    final int layoutId;
    final int callToActionId;
    final int decriptionTextId;
    final int iconImageId;
    final int titleId;
    final int mediaViewId;

    private PangleAdViewBinder(Builder builder) {
        this.layoutId = builder.layoutId;
        this.callToActionId = builder.callToActionId;
        this.decriptionTextId = builder.decriptionTextId;
        this.iconImageId = builder.iconImageId;
        this.titleId = builder.titleId;
        this.mediaViewId = builder.mediaViewId;
    }

    public static class Builder {
        private final int layoutId;
        private int callToActionId;
        private int decriptionTextId;
        private int iconImageId;
        private int titleId;
        private int mediaViewId;

        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public Builder callToActionId(int callToActionId) {
            this.callToActionId = callToActionId;
            return this;
        }

        public Builder decriptionTextId(int decriptionTextId) {
            this.decriptionTextId = decriptionTextId;
            return this;
        }

        public Builder iconImageId(int iconImageId) {
            this.iconImageId = iconImageId;
            return this;
        }

        public Builder titleId(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public Builder mediaViewIdId(int mediaViewId) {
            this.mediaViewId = mediaViewId;
            return this;
        }

        public PangleAdViewBinder build() {
            return new PangleAdViewBinder(this);
        }
    }
}
