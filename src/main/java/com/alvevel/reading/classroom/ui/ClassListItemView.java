/*
 * A ConstraintLayout row that shows one class. After inflation ButterKnife binds its subviews.
 * setGroup fills the avatar, name, member count, signature and VIP badge from a GroupInfo.
 * bindStats shows either a score or an enter label, plus an optional rank. The two bind methods
 * are independent of each other, but both need inflation to have finished.
 */
package com.alvevel.reading.classroom.ui;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.weldalor.model.GroupInfo;
import cn.weldalor.model.ScoreInfo;
import cn.obvalia.talk.app.AppComponents;

import com.alvevel.reading.R;

public class ClassListItemView extends ConstraintLayout {

    @BindView(R.id.img_avator)
    ImageView imgAvator;

    @BindView(R.id.text_title)
    TextView textTitle;

    @BindView(R.id.text_number)
    TextView textNumber;

    @BindView(R.id.text_desc)
    TextView textDesc;

    @BindView(R.id.text_liveness)
    TextView textLiveness;

    @BindView(R.id.img_v)
    ImageView imgV;

    @BindView(R.id.text_rank)
    TextView textRank;

    @BindView(R.id.text_enter)
    TextView textEnter;

    public ClassListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClassListItemView(Context context) {
        super(context);
    }

    public ClassListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ButterKnife.bind(this);
    }

    public void setGroup(GroupInfo group) {
        Context context = getContext();
        // Without a context neither the member-count string nor the images can load, so the row is
        // left unchanged.
        if (context == null) {
            return;
        }
        AppComponents.getImageLoader().loadAvatar(group.getAvatarUrl(), imgAvator, R.drawable.default_avatar);
        textTitle.setText(group.getGroupName());
        // The member count fills the format argument of class_member_count.
        textNumber.setText(context.getString(R.string.class_member_count, group.getMemberCount()));
        textDesc.setText(group.getSign());
        if (group.isVip()) {
            imgV.setVisibility(View.VISIBLE);
            AppComponents.getImageLoader().loadImage(R.drawable.icon_class_v, imgV);
        } else {
            // The bitmap is cleared as well as the badge hidden, so a reused row keeps no earlier
            // VIP image.
            imgV.setVisibility(View.GONE);
            imgV.setImageBitmap(null);
        }
    }

    public void bindStats(ScoreInfo scoreInfo, boolean showRank, boolean showEnter) {
        // A null scoreInfo shows as score 0 and rank 0.
        long score = 0;
        int rank = 0;
        if (null != scoreInfo) {
            score = scoreInfo.getScore();
            rank = scoreInfo.getNumber();
        }

        // The score and the enter label share one slot, and exactly one of textLiveness and
        // textEnter is visible. For example, showEnter false with a score of 120 shows "120" and
        // hides the enter label.
        if (!showEnter) {
            textLiveness.setText(String.valueOf(score));
            textLiveness.setVisibility(VISIBLE);
            textEnter.setVisibility(GONE);
        } else {
            textEnter.setVisibility(VISIBLE);
            textLiveness.setVisibility(GONE);
        }

        // The rank shows only when asked for, and it shows 0 when scoreInfo was null.
        if (showRank) {
            textRank.setText(String.valueOf(rank));
            textRank.setVisibility(VISIBLE);
        } else {
            textRank.setVisibility(GONE);
        }
    }
}
