/*
 * Shows each VipPageInfo of a VipEquityList as a list row. createView inflates, caches and sizes a
 * row only when no recycled view is given, then rebinds icon, texts, arrow, click action and tag
 * badge on every call. Because rows are reused, each optional part is set in one branch and
 * cleared in the other, so nothing from a previous item remains.
 */
package com.alvevel.reading.vip.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.image.ImageLoader;
import cn.cydevex.route.Router;
import cn.cydevex.ui.DataSourceAdapter;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.vip.model.VipEquityList;
import com.alvevel.reading.vip.model.VipPageInfo;

public class VipEquityAdapter extends DataSourceAdapter<VipPageInfo> {

    private final Context context;

    public VipEquityAdapter(Context context, VipEquityList dataSource) {
        super(context, dataSource);
        this.context = context;
    }

    @Override
    protected View createView(final int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            // Inflating against parent with attachToRoot false gives the row layout params without
            // adding it, and applyItemLayout needs those params to change the row height.
            convertView = LayoutInflater.from(context).inflate(R.layout.vip_equity_item,
                    parent, false);
            EquityViewHolder holder = new EquityViewHolder();
            holder.equityIcon = (ImageView) convertView.findViewById(R.id.imvEquity);
            holder.titleView = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.descView = (TextView) convertView.findViewById(R.id.tvDesc);
            holder.expandIcon = (ImageView) convertView.findViewById(R.id.imvExpand);
            holder.tagIcon = (ImageView) convertView.findViewById(R.id.imvTag);
            convertView.setTag(holder);

            // Sizing runs only for newly inflated rows; recycled rows keep these sizes, which
            // depend only on screen width.
            applyItemLayout(convertView, (EquityViewHolder) convertView.getTag());
        }

        final EquityViewHolder holder = (EquityViewHolder) convertView.getTag();
        final VipPageInfo item = (VipPageInfo) getItem(position);
        // Title and description become visible once the icon load ends, whether or not it
        // succeeded; nothing in this class hides them again.
        AppComponents.getImageLoader().displayWithListener(item.getOriginUrl(), holder.equityIcon,
                new ImageLoader.LoadCompleteListener() {
                    @Override
                    public void onLoadComplete(boolean isSuccess, Bitmap bitmap, String s) {
                        holder.titleView.setVisibility(View.VISIBLE);
                        holder.descView.setVisibility(View.VISIBLE);
                    }
                });
        holder.titleView.setText(item.getBigTitle());
        holder.descView.setText(item.getDesc());
        // Clearing the arrow and listener keeps a recycled row from a clickable item from still
        // opening the old route.
        if (TextUtils.isEmpty(item.getRoute())) {
            holder.expandIcon.setImageBitmap(null);
            convertView.setOnClickListener(null);
        } else {
            holder.expandIcon.setImageBitmap(AppComponents.getImageLoader()
                    .loadResourceBitmap(context, R.drawable.black_right_arrow));
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.trackClick(v);
                    ShareReport.reportEvent(context, "VIP_Page", item.getBigTitle());
                    // The constructor's context is cast to Activity here, so the adapter must be
                    // built with an Activity for clicks to work.
                    Router.getInstance().open((Activity)context, item.getRoute());
                }
            });
        }

        if (item.isEtagOne()) {
            holder.tagIcon.setImageBitmap(AppComponents.getImageLoader()
                    .loadResourceBitmap(context, R.drawable.equity_time_limit_tag));
        } else {
            holder.tagIcon.setImageBitmap(null);
        }

        return convertView;
    }

    /**
     * Holds the row's child views, found once at inflation and reached later through the row's
     * tag.
     */
    private class EquityViewHolder {
        private ImageView equityIcon;
        private TextView titleView;
        private TextView descView;
        private ImageView expandIcon;
        private ImageView tagIcon;
    }

    /**
     * Derives all row sizes from the screen width w. For w = 1080 and an m of 72, scale is 1.44,
     * innerW is 1008, and the row height is (int)(0.26415095 * 1008) = 266. The background bitmap
     * is loaded at 1008 by 266.
     */
    private void applyItemLayout(View itemView, EquityViewHolder holder) {

        int w = DisplayUtil.getScreenWidth(context);
        final float scale = w / 750f;

        int m = DisplayUtil.dp2px(24, context);

        final float itemRatio = 0.26415095f;
        int innerW = w - m;
        int innerH = (int) (itemRatio * innerW);
        ViewGroup.LayoutParams lpItemView = itemView.getLayoutParams();
        lpItemView.height = innerH;
        itemView.setLayoutParams(lpItemView);
        itemView.setBackgroundDrawable(new BitmapDrawable(AppComponents.getImageLoader()
            .loadBitmapSized(R.drawable.equity_item_bg, innerW, innerH)));

        // The icon is square with side innerW * 246 / 1113, truncated; innerW 1008 gives 222, and
        // a left margin of 32 * 1.44 truncates to 46.
        int eW = (int) (innerW / 1113f * 246f);
        ViewGroup.MarginLayoutParams lpEquity = (ViewGroup.MarginLayoutParams) holder.equityIcon.getLayoutParams();
        lpEquity.width = eW;
        lpEquity.height = eW;
        lpEquity.leftMargin = (int) (32 * scale);
        holder.equityIcon.setLayoutParams(lpEquity);

        // Sizes are in pixels, so they follow scale and ignore font settings. At 1.44 the title is
        // 51.84 px and the description 34.56 px, and the margins below become 14 on the right and
        // 80 on the left.
        holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 36);
        holder.descView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 24);

        ((ViewGroup.MarginLayoutParams) holder.titleView.getLayoutParams()).rightMargin = (int) (10 * scale);
        ((ViewGroup.MarginLayoutParams) holder.descView.getLayoutParams()).rightMargin = (int) (10 * scale);
        ((ViewGroup.MarginLayoutParams) holder.titleView.getLayoutParams()).leftMargin = (int) (56 * scale);
        ((ViewGroup.MarginLayoutParams) holder.descView.getLayoutParams()).leftMargin = (int) (56 * scale);
    }
}
