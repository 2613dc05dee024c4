// Stand-in for luseen's AutoLinkOnClickListener: called with the mode and matched text ("#tag", "@name" or the URL) of a tapped link.
package com.luseen.autolinklibrary;

public interface AutoLinkOnClickListener {
    void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText);
}
