// Stand-in for the Facebook mediation adapter's FacebookAdRenderer and its FacebookViewBinder (no ad ever arrives to render).
package com.mopub.nativeads;

/**
 * The binder builder drops every id; the adapter's real builder keeps layout and view ids.
 */
public class FacebookAdRenderer implements MoPubAdRenderer {

    private final FacebookViewBinder viewBinder;

    public FacebookAdRenderer(FacebookViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }

    public static class FacebookViewBinder {

        public static class Builder {
            public Builder(int layoutId) { }

            public Builder titleId(int id) { return this; }
            public Builder textId(int id) { return this; }
            public Builder mediaViewId(int id) { return this; }
            public Builder adIconViewId(int id) { return this; }
            public Builder callToActionId(int id) { return this; }
            public Builder adChoicesRelativeLayoutId(int id) { return this; }

            public FacebookViewBinder build() { return new FacebookViewBinder(); }
        }
    }
}
