/*
 * Header view that shows an HTML description, up to three avatar slots, a background and a right
 * icon, with its views bound by ButterKnife in onFinishInflate. bindAvatars fills the view and
 * keeps the description in pendingDesc, and saveLastShownDesc then writes it to preferences.
 * isDescChanged compares a new description against that stored one, so a caller can tell whether
 * the header would show something new. clearContent empties the text and most of the images.
 */
package com.alvevel.reading.vip.ui;

import android.content.Context;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.cydevex.ui.HtmlTextUtils;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;

import com.alvevel.reading.R;

public class FriendVipHead extends ConstraintLayout {

    /**
     * Filled by ButterKnife.bind in onFinishInflate and set back to null when the binding is
     * unbound.
     */
    @BindView(R.id.img_bg)
    ImageView imgBg;
    @BindView(R.id.text_desc)
    TextView textDesc;
    @BindView(R.id.img_first)
    ImageView imgFirst;
    @BindView(R.id.img_second)
    ImageView imgSecond;
    @BindView(R.id.img_third)
    ImageView imgThird;
    @BindView(R.id.img_right)
    ImageView imgRight;

    /**
     * Description from the last bindAvatars call, waiting for saveLastShownDesc. It is null until
     * bindAvatars has run.
     */
    private String pendingDesc;

    public FriendVipHead(Context context) {
        super(context);
    }

    public FriendVipHead(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FriendVipHead(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    /**
     * Empty or null input returns false. Otherwise the input is compared with the stored
     * description, which reads as "" before anything is saved, so any non-empty text counts as
     * changed the first time.
     */
    public boolean isDescChanged(String desc) {
        if (TextUtils.isEmpty(desc)) {
            return false;
        }

        return !desc.equals(getLastShownDesc());
    }

    public void bindAvatars(String desc, String first, String second, int avatarCount) {

        // One dp converted to pixels, passed with white to every loadAvatar call.
        int defaultWidth = DisplayUtil.dpToPx(1f, getContext());

        // Slots fill from the right. One avatar goes in the third slot, and two go in the second
        // and third. Three or more put the first two avatars in the first and second slots and a
        // more-image in the third. A count of zero or below loads no avatar but still sets the
        // text and images below.
        if (avatarCount == 1) {
            AppComponents.getImageLoader().loadAvatar(first, imgThird,
                    R.drawable.default_avatar,
                    Color.WHITE,
                    defaultWidth);
        } else if (avatarCount == 2) {
            AppComponents.getImageLoader().loadAvatar(first, imgSecond,
                    R.drawable.default_avatar,
                    Color.WHITE,
                    defaultWidth);
            AppComponents.getImageLoader().loadAvatar(second, imgThird,
                    R.drawable.default_avatar,
                    Color.WHITE,
                    defaultWidth);
        } else if (avatarCount >= 3) {
            AppComponents.getImageLoader().loadAvatar(first, imgFirst,
                    R.drawable.default_avatar,
                    Color.WHITE,
                    defaultWidth);
            AppComponents.getImageLoader().loadAvatar(second, imgSecond,
                    R.drawable.default_avatar,
                    Color.WHITE,
                    defaultWidth);
            AppComponents.getImageLoader().loadImage(R.drawable.vip_friend_more, imgThird);
        }
        // The text and images are set whatever the count.
        HtmlTextUtils.setHtmlText(textDesc, desc);
        imgBg.setImageBitmap(AppComponents.getImageLoader().loadFullBitmap(getContext(), R.drawable.vip_friend_bg));
        AppComponents.getImageLoader().loadImage(R.drawable.icon_vip_friend_right, imgRight);

        // 这里不直接存，由saveLastShownDesc来存
        pendingDesc = desc;
    }

    /**
     * Reads the text view itself, so it reports false after clearContent.
     */
    public boolean hasDesc() {
        return !TextUtils.isEmpty(textDesc.getText().toString());
    }

    public void clearContent() {
        // Returns without change when any of these views is unbound, for example after unbind
        // nulls them. imgRight is not cleared here.
        if (textDesc == null || imgFirst == null || imgSecond == null || imgThird == null || imgBg == null) {
            return;
        }
        textDesc.setText("");
        imgFirst.setImageBitmap(null);
        imgSecond.setImageBitmap(null);
        imgThird.setImageBitmap(null);
        imgBg.setImageBitmap(null);
    }

    private String getLastShownDesc() {
        return AppComponents.getPrefs().getString("kLastVipFriendsDesc", "");
    }

    /**
     * Writes whatever the last bindAvatars kept, so it belongs after bindAvatars.
     */
    public void saveLastShownDesc() {
        AppComponents.getPrefs().edit().putString("kLastVipFriendsDesc", pendingDesc).apply();
    }
}
