// Stand-in for luseen's AutoLinkMode: the kinds of links AutoLinkTextView finds; toString() is what callers compare.
package com.luseen.autolinklibrary;

public enum AutoLinkMode {
    MODE_HASHTAG("Hashtag"),
    MODE_MENTION("Mention"),
    MODE_URL("Url");

    private final String name;

    AutoLinkMode(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
