// Stand-in for luseen's AutoLinkTextView: a TextView whose setAutoLinkText colours #hashtags, @mentions and URLs and reports taps on them.
package com.luseen.autolinklibrary;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AutoLinkTextView extends TextView {

    private static final Pattern HASHTAG_PATTERN = Pattern.compile("(?<=^|\\s)#[\\p{L}0-9_]+");
    private static final Pattern MENTION_PATTERN = Pattern.compile("(?<=^|\\s|\\.)@[\\p{L}0-9_]+");

    private final Set<AutoLinkMode> autoLinkModes = new LinkedHashSet<>();
    private AutoLinkOnClickListener autoLinkOnClickListener;
    private int hashtagModeColor = Color.RED;
    private int mentionModeColor = Color.RED;
    private int urlModeColor = Color.RED;

    public AutoLinkTextView(Context context) {
        super(context);
    }

    public AutoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addAutoLinkMode(AutoLinkMode... autoLinkModes) {
        this.autoLinkModes.addAll(Arrays.asList(autoLinkModes));
    }

    public void setHashtagModeColor(int color) {
        hashtagModeColor = color;
    }

    public void setMentionModeColor(int color) {
        mentionModeColor = color;
    }

    public void setUrlModeColor(int color) {
        urlModeColor = color;
    }

    public void setAutoLinkOnClickListener(AutoLinkOnClickListener autoLinkOnClickListener) {
        this.autoLinkOnClickListener = autoLinkOnClickListener;
    }

    /**
     * Only hashtag, mention and URL modes exist here; the real library also has phone, email and
     * custom modes.
     */
    public void setAutoLinkText(String text) {
        SpannableString spannable = new SpannableString(text);
        for (AutoLinkMode mode : autoLinkModes) {
            Matcher matcher = patternFor(mode).matcher(text);
            while (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                // Links found by an earlier mode keep their place.
                if (spannable.getSpans(start, end, LinkSpan.class).length == 0) {
                    spannable.setSpan(new LinkSpan(mode, matcher.group(), colorFor(mode)), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        setHighlightColor(Color.TRANSPARENT);
        setMovementMethod(LinkMovementMethod.getInstance());
        setText(spannable);
    }

    private static Pattern patternFor(AutoLinkMode mode) {
        switch (mode) {
            case MODE_HASHTAG:
                return HASHTAG_PATTERN;
            case MODE_MENTION:
                return MENTION_PATTERN;
            default:
                return Patterns.WEB_URL;
        }
    }

    private int colorFor(AutoLinkMode mode) {
        switch (mode) {
            case MODE_HASHTAG:
                return hashtagModeColor;
            case MODE_MENTION:
                return mentionModeColor;
            default:
                return urlModeColor;
        }
    }

    private class LinkSpan extends ClickableSpan {
        private final AutoLinkMode mode;
        private final String matchedText;
        private final int color;

        LinkSpan(AutoLinkMode mode, String matchedText, int color) {
            this.mode = mode;
            this.matchedText = matchedText;
            this.color = color;
        }

        @Override
        public void onClick(View widget) {
            if (autoLinkOnClickListener != null) {
                autoLinkOnClickListener.onAutoLinkTextClick(mode, matchedText);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(color);
            ds.setUnderlineText(false);
        }
    }
}
