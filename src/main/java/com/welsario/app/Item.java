/*
 * Plain holder for the views of one buzz cell. The constructor takes twenty-two views plus an int
 * size and stores them, and each getter returns its field as stored, with no lookup, copying or
 * null check. Nothing here inflates or binds views, so the caller has to find the views in the
 * cell before building an Item. size has no getter and is read through its package-private field.
 */
package com.welsario.app;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.luseen.autolinklibrary.AutoLinkTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import pl.droidsonroids.gif.GifImageView;

public class Item {

    /**
     * Fields are package-private, so code in com.welsario.app can read or write them directly as
     * well as through the getters.
     */
    FrameLayout frameLayout;
    CircleImageView avatarButton;
    ImageView verifiedBadge;
    TextView usernameTxt;
    ImageView playImg;
    TextView imagesTxt;
    ImageView rebuzzIcon;
    Button rebuzzedUserButton;
    Button rebuzzButton;
    TextView rebuzzesTxt;
    Button replyButton;
    TextView repliesTxt;
    Button likeButton;
    ImageView buttonShare;
    TextView likesTxt;
    Button bookmarkButton;
    Button optionsButton;
    ImageView verticalLine;
    AutoLinkTextView buzzTxt;
    GifImageView buzzImgButton;
    FrameLayout adView;
    RelativeLayout cellLayout;
    /**
     * Plain int with no getter; its value is whatever the constructor received.
     */
    int size;


    // GETTER: FRAMELAYOUT
    public FrameLayout getFrameLayout() {
        // This class never reassigns a field after the constructor, so each getter returns the
        // constructor argument unless code in the package has written the field directly.
        return frameLayout;
    }

    // GETTER: AVATAR BUTTON
    public CircleImageView getAvatarButton() {
        return avatarButton;
    }

    // GETTER: VERIFIED USER BADGE
    public ImageView getVerifiedBadge() {
        return verifiedBadge;
    }

    // GETTER: USERNAME TEXTVIEW
    public TextView getUsernameTxt() {
        return usernameTxt;
    }

    // GETTER: PLAY IMAGE FOR BUZZES WITH VIDEO
    public ImageView getPlayImg() {
        return playImg;
    }

    // GETTER: IMAGES BUTTON + TEXT FOR BUZZES WITH MULTIPLE IMAGES
    public TextView getImagesTxt() {
        return imagesTxt;
    }

    // GETTER: VIEW TO INDICATE THE REBUZZED BUZZ
    public ImageView getRebuzzIcon() {
        return rebuzzIcon;
    }

    // GETTER: REBUZZES USER BUTTON
    public Button getRebuzzedUserButton() {
        return rebuzzedUserButton;
    }

    // GETTER: REBUZZ INNER CELL BUTTON
    public Button getRebuzzButton() {
        return rebuzzButton;
    }

    // GETTER: REBUZZES BUTTON/TXT
    public TextView getRebuzzesTxt() {
        return rebuzzesTxt;
    }

    // GETTER: REPLY BUTTON
    public Button getReplyButton() {
        return replyButton;
    }

    // GETTER: REPLIES BUTTON/TXT
    public TextView getRepliesTxt() {
        return repliesTxt;
    }

    // GETTER: LIKE BUTTON
    public Button getLikeButton() {
        return likeButton;
    }

    // GETTER: SHARE
    public ImageView getButtonShare() {
        return buttonShare;
    }

    // GETTER: LIKES BUTTON/TXT
    public TextView getLikesTxt() {
        return likesTxt;
    }

    // GETTER: BOOKMARK BUTTON
    public Button getBookmarkButton() {
        return bookmarkButton;
    }

    // GETTER: OPTIONS BUTTON
    public Button getOptionsButton() {
        return optionsButton;
    }

    // GETTER: VERTICAL LINE
    public ImageView getVerticalLine() {
        return verticalLine;
    }

    // GETTER: BUZZ TEXT
    public AutoLinkTextView getBuzzTxt() {
        return buzzTxt;
    }

    // GETTER: BUZZ GIF
    public GifImageView getBuzzImgButton() {
        // Typed as a GifImageView, an ImageView subclass, so it can show still images as well as
        // animated GIF drawables.
        return buzzImgButton;
    }

    // GETTER: AD FRAME
    public FrameLayout getAdView() {
        return adView;
    }

    // GETTER: CELL LAYOUT
    public RelativeLayout getCellLayout() {
        return cellLayout;
    }

    // CONSTRUCTOR ----------------------------------------------------------------------


    public Item(FrameLayout frameLayout, CircleImageView avatarButton, ImageView verifiedBadge, TextView usernameTxt, ImageView playImg, TextView imagesTxt, ImageView rebuzzIcon, Button rebuzzedUserButton, Button rebuzzButton, TextView rebuzzesTxt, Button replyButton, TextView repliesTxt, Button likeButton, ImageView buttonShare, TextView likesTxt, Button bookmarkButton, Button optionsButton, ImageView verticalLine, AutoLinkTextView buzzTxt, GifImageView buzzImgButton, FrameLayout adView, RelativeLayout cellLayout, int size) {

        // Every parameter has the same name as its field, so the this. prefix is what makes each
        // assignment reach the field rather than the parameter.
        this.frameLayout = frameLayout;
        this.avatarButton = avatarButton;
        this.verifiedBadge = verifiedBadge;
        this.usernameTxt = usernameTxt;
        this.playImg = playImg;
        this.imagesTxt = imagesTxt;
        this.rebuzzIcon = rebuzzIcon;
        this.rebuzzedUserButton = rebuzzedUserButton;
        this.rebuzzButton = rebuzzButton;
        this.rebuzzesTxt = rebuzzesTxt;
        this.replyButton = replyButton;
        this.repliesTxt = repliesTxt;
        this.likeButton = likeButton;
        this.buttonShare = buttonShare;
        this.likesTxt = likesTxt;
        this.bookmarkButton = bookmarkButton;
        this.optionsButton = optionsButton;
        this.verticalLine = verticalLine;
        this.buzzTxt = buzzTxt;
        this.buzzImgButton = buzzImgButton;
        this.adView = adView;
        this.cellLayout = cellLayout;
        // size is the only primitive argument; all the others are view references stored as they
        // are, so the Item stays tied to those view objects.
        this.size = size;
    }
}
