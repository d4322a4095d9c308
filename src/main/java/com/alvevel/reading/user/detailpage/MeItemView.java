/*
 * Shows one grid entry: an icon bitmap, a title, and a label that is shown only when the data
 * carries a label key. The child views are bound in onFinishInflate, so setData works only on an
 * instance inflated from a layout, after inflation finishes.
 */
package com.alvevel.reading.user.detailpage;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;

import com.alvevel.reading.R;
import com.alvevel.reading.user.profile.MeItemData;

public class MeItemView extends ConstraintLayout {
    @BindView(R.id.img_icon)
    ImageView imgIcon;
    @BindView(R.id.text_title)
    TextView textTitle;
    @BindView(R.id.text_title_extra)
    TextView textTitleExtra;
    @BindView(R.id.text_label)
    TextView textLabel;

    public MeItemView(Context context) {
        super(context);
    }

    public MeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Fills the annotated fields from the inflated children; a view built with a plain
        // constructor never reaches this, and its fields stay null.
        ButterKnife.bind(this);
    }

    public void setData(MeItemData data) {
        // With no context there is nothing to size or colour against, so the update is skipped.
        if (getContext() == null) {
            return;
        }

        // The icon is requested as a 40dp square bitmap in pixels, to match its on-screen size.
        int iconSize = DisplayUtil.dpToPx(40, getContext());
        imgIcon.setImageBitmap(AppComponents.getImageLoader().
                getBitmap(data.getIconResId(), iconSize, iconSize));

        textTitle.setText(data.getTitle());
        textTitle.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.text_title));

        // INVISIBLE rather than GONE keeps the label's space, so items with and without a label
        // keep the same height; the label key decides visibility, while the shown text comes from
        // getLabel.
        if (TextUtils.isEmpty(data.getLabelKey())) {
            textLabel.setVisibility(INVISIBLE);
        } else {
            textLabel.setVisibility(VISIBLE);
            textLabel.setText(data.getLabel());
        }
    }
}
