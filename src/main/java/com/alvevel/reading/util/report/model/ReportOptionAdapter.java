/*
 * List adapter for report reason options that shows each option's text and marks the selected row.
 * The data source must be a ReportOptionModel, since the selected index lives there. A row tap
 * stores the new index, tells the listener and redraws the list, so only one row stays marked.
 */
package com.alvevel.reading.util.report.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.ui.DataSourceAdapter;
import cn.obvalia.talk.common.track.ClickTracker;

import com.alvevel.reading.R;

public class ReportOptionAdapter extends DataSourceAdapter<ReportOption> {

    private final OnOptionSelectedListener listener;
    public ReportOptionAdapter(Context context, DataSource<? extends ReportOption> dataSource, OnOptionSelectedListener listener) {
        super(context, dataSource);
        this.listener = listener;
    }

    @Override
    protected View createView(final int position, View containerView, ViewGroup parent) {
        // A row view is inflated and given a holder only when none is passed in; reused views keep
        // their holder.
        if (containerView == null) {
            containerView = LayoutInflater.from(context).inflate(R.layout.report_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.contentView = (TextView) containerView.findViewById(R.id.tvContent);
            holder.selectView = (TextView) containerView.findViewById(R.id.tvSelect);
            containerView.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) containerView.getTag();
        final ReportOption option = dataSource.get(position);
        holder.contentView.setText(option.getContent());
        if (position == ((ReportOptionModel) dataSource).getSelectedIndex()) {
            holder.selectView.setSelected(true);
        } else {
            holder.selectView.setSelected(false);
        }
        // The listener is set on every bind because a reused view may now show a different
        // position.
        containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ((ReportOptionModel) dataSource).setSelectedIndex(position);
                if (listener != null) {
                    listener.onSelected(option);
                }
                // Redrawing all rows clears the mark on the previously selected row.
                notifyDataSetChanged();
            }
        });

        return containerView;
    }

    public interface OnOptionSelectedListener {
        void onSelected(ReportOption option);
    }

    class ViewHolder {
        TextView contentView;
        TextView selectView;
    }
}
