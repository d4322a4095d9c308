/*
 * Header view for the discovery page that shows two rounded banner images, each opening its own
 * route when tapped. Child views are looked up once in onFinishInflate, so bind must run after
 * inflation. bind sizes both images, loads their pictures and attaches click listeners that report
 * each tap before routing.
 */
package com.alvevel.reading.discovery.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.discovery.model.Discover;
import com.alvevel.ui.widgets.CornerImageView;

public class DiscoverHead extends LinearLayout {
    private TextView titleView;
    private View divider;
    private CornerImageView talentImage;
    private CornerImageView growUpImage;

    public DiscoverHead(Context context) {
        super(context);
    }

    public DiscoverHead(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DiscoverHead(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public DiscoverHead(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        talentImage = (CornerImageView) findViewById(R.id.imvTalentShow);
        growUpImage = (CornerImageView) findViewById(R.id.imvGrouUp);
        // Both images get a 10dp radius on all four corners.
        int corner = DisplayUtil.dpToPx(10f, getContext());
        talentImage.setCorner(corner, corner, corner, corner);
        growUpImage.setCorner(corner, corner, corner, corner);
        titleView = (TextView) findViewById(R.id.tvTitle);
        divider = findViewById(R.id.divider);
    }

    public void bind(final Discover talent, final Discover growUp) {
        // Both items are required. If either is missing nothing changes, and the title and divider
        // keep whatever visibility the layout gave them.
        if (talent == null || growUp == null) {
            return;
        }
        titleView.setVisibility(VISIBLE);
        divider.setVisibility(VISIBLE);

        // Both images take a height derived from the talent image's current width. A width of 340
        // px gives (int)(340 × 0.47058824) = 160 px.
        int height = (int) (talentImage.getWidth() * 0.47058824f);
        ViewGroup.LayoutParams paramsTalent = talentImage.getLayoutParams();
        ViewGroup.LayoutParams paramsGrow = growUpImage.getLayoutParams();
        paramsTalent.height = height;
        paramsGrow.height = height;
        talentImage.setLayoutParams(paramsTalent);
        growUpImage.setLayoutParams(paramsGrow);

        // An empty v2 URL falls back to the plain URL, and the drawable is passed as the
        // placeholder.
        AppComponents.getImageLoader().displayWithPlaceholder(
                talent.getUrlV2().isEmpty() ? talent.getUrl() : talent.getUrlV2(),
                talentImage, R.drawable.discovery_talentshow);
        AppComponents.getImageLoader().displayWithPlaceholder(
                growUp.getUrlV2().isEmpty() ? growUp.getUrl() : growUp.getUrlV2(),
                growUpImage, R.drawable.discovery_growup);

        // The listeners capture the Discover objects passed to this call, so a later bind replaces
        // them.
        talentImage.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                Activity activity = ActivityHelper.getActivity(DiscoverHead.this);
                // The report is sent before the destroyed check, so the tap is counted even when
                // no route is opened.
                ShareReport.reportEvent(activity, "Discover_Page", "发现顶部1点击");
                if (!BaseActivity.isDestroy(activity)) {
                    Router.getInstance().open(activity, talent.getRoute());
                }
            }
        });
        growUpImage.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);

                Activity activity = ActivityHelper.getActivity(DiscoverHead.this);
                // Same flow as the first image, with its own event label and the second item's
                // route.
                ShareReport.reportEvent(activity, "Discover_Page", "发现顶部2点击");
                if (!BaseActivity.isDestroy(activity)) {
                    Router.getInstance().open(activity, growUp.getRoute());
                }
            }
        });
    }
}
