/*
 * Fills the rows of a list of shell-paper grab records, where each record says who grabbed and how
 * many shells, and when. Rows are recycled through a tag-stored ViewHolder. Each call looks up the
 * grabber's profile and VIP status by uid from the shared ShellPaperDetailRequest data source. It
 * then fills the row and decides whether the "best" marker shows. Click handlers are attached
 * again on every bind, so they always point at the user in the current row.
 */
package com.alvevel.reading.shellpager.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.ui.DataSourceAdapter;
import cn.cydevex.util.TimeUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;

import com.alvevel.reading.R;
import com.alvevel.reading.shellpager.model.ShellPaperDetailRequest;
import com.alvevel.reading.shellpager.model.ShellPaperGrabInfo;
import com.alvevel.reading.user.detailpage.ReadUserDetailActivity;
import com.alvevel.reading.vip.model.VipStatus;
import com.alvevel.reading.vip.ui.VipProfileActivity;
import com.alvevel.ui.widgets.DrawableClickableTextView;

public class ShellpaperDetailAdapter extends DataSourceAdapter<ShellPaperGrabInfo> {

    public ShellpaperDetailAdapter(Context context, ShellPaperDetailRequest dataSource) {
        super(context, dataSource);
    }

    @Override
    protected View createView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A fresh row is inflated only when there is no view to reuse; the new ViewHolder stores
        // itself as the view's tag, and the reuse branch below depends on that.
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.shell_paper_detail_item, parent, false);
            viewHolder = new ViewHolder(convertView);
        } else {
            // Recycled rows come back with the holder set by ViewHolder's constructor, so no view
            // lookups are repeated.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final ShellPaperGrabInfo grabInfo = (ShellPaperGrabInfo) getItem(position);
        // User and VIP data are not part of the grab record; the data source keeps them by uid,
        // and this adapter relies on both getters to return an object it can call methods on.
        final UserInfo user = ((ShellPaperDetailRequest)dataSource).getUserInfo(grabInfo.getUid());
        final VipStatus vip = ((ShellPaperDetailRequest)dataSource).getVipInfo(grabInfo.getUid());
        AppComponents.getImageLoader().loadImage(user.getAvatar(), viewHolder.imgAvator, R.drawable.default_avatar);
        viewHolder.textName.setText(user.getName());
        // The record's time is in seconds while formatDate takes milliseconds, so a value of 60
        // becomes 60000.
        viewHolder.textTime.setText(TimeUtil.formatDate(grabInfo.getTime() * 1000L, "-"));
        // Both branches set the colour and the right-hand icon, because a recycled row may still
        // show the other state.
        if (vip.isVip()) {
            viewHolder.textName.setTextColor(ContextCompat.getColor(context, R.color.main_yellow));
            viewHolder.textName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_user_vip, 0);
        } else {
            viewHolder.textName.setTextColor(ContextCompat.getColor(context, R.color.text_color_33));
            viewHolder.textName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_user_not_vip, 0);
        }
        viewHolder.textCount.setText(String.valueOf(grabInfo.getGrabShellCount()));
        // The best marker is set visible or gone on every bind for the same recycling reason; the
        // data source decides it by the user's id.
        if (((ShellPaperDetailRequest)dataSource).isBestUser(user.getId())) {
            viewHolder.textBest.setVisibility(View.VISIBLE);
        } else {
            viewHolder.textBest.setVisibility(View.GONE);
        }

        // The listener is tied to the name's compound drawable, which is the VIP icon set above,
        // and it opens the VIP profile screen.
        viewHolder.textName.setDrawableClickListener(
                new View.OnClickListener() {
                    @AutoClick
                    @Override
                    public void onClick(View v) {
                        ClickTracker.reportClick(v);
                        VipProfileActivity.startFromContext(context, 42);
                    }
                }
        );

        // The anonymous listener captures this row's final user, so it has to be replaced on every
        // bind; otherwise a reused row would open the previous user's detail page.
        viewHolder.imgAvator.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ReadUserDetailActivity.openRoute(context, user.getId());
            }
        });

        return convertView;
    }

    class ViewHolder {

        @BindView(R.id.img_avator)
        ImageView imgAvator;
        @BindView(R.id.text_name)
        DrawableClickableTextView textName;
        @BindView(R.id.text_time)
        TextView textTime;
        @BindView(R.id.text_count)
        TextView textCount;
        @BindView(R.id.text_best)
        TextView textBest;

        public ViewHolder(View view) {
            // Setting the tag before binding lets createView get this holder back from a recycled
            // view; ButterKnife.bind then fills the @BindView fields.
            view.setTag(this);
            ButterKnife.bind(this, view);
        }
    }
}
