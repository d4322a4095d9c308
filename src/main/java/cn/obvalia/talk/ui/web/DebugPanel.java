/*
 * Builds an overlay view that shows a scrolling list of text log lines, backed by an in-memory
 * list that it shares with its adapter. Each constructor runs init, which adds a full-size
 * ListView, a clear button at the top right and a close button at the bottom right.
 * installFullScreen attaches a new panel to the activity's decor view as a 300dp strip along the
 * bottom. appendLog adds a line and clearLogs empties the list, and both then tell the adapter to
 * redraw.
 */
package cn.obvalia.talk.ui.web;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.common.track.ClickTracker;

import java.util.ArrayList;
import java.util.List;

public class DebugPanel extends FrameLayout {
    private static final String TAG = "DebugPanel";

    private LogAdapter mLogsAdapter;
    /**
     * The adapter holds this same list instance, so changes made here show up after
     * notifyDataSetChanged without any copying.
     */
    private final List<String> mLogs = new ArrayList<>();

    public DebugPanel(Context context) {
        super(context);
        init();
    }

    public DebugPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DebugPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DebugPanel(Context context, AttributeSet attrs,
                      int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public static DebugPanel installFullScreen(Context context) {
        DebugPanel panel = new DebugPanel(context);
        // The context must be an Activity whose decor view is a FrameLayout, or one of these casts
        // throws ClassCastException.
        FrameLayout decorView = (FrameLayout) ((Activity) context).getWindow().getDecorView();
        // Converts 300dp to pixels for this display, for example 900px at a density of 3.
        int height = DisplayUtil.dpToPx(300, context);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, height);
        lp.gravity = Gravity.BOTTOM;
        decorView.addView(panel, lp);
        return panel;
    }

    /**
     * Children are added in the order list, clear button, close button, so both buttons are drawn
     * over the list.
     */
    private void init() {
        Context context = getContext();
        ListView lv = new ListView(context);
        LayoutParams listViewLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mLogsAdapter = new LogAdapter(mLogs);
        lv.setAdapter(mLogsAdapter);
        addView(lv, listViewLp);

        Button clearBtn = new Button(context);
        clearBtn.setText("清除");
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                clearLogs();
            }
        });
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.RIGHT;
        addView(clearBtn, lp);

        Button closeBtn = new Button(context);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        addView(closeBtn, lp);
        closeBtn.setText("关闭");
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                // After the click is reported, the panel detaches itself from its parent; the cast
                // expects a ViewGroup parent, which the decor view is when installFullScreen added
                // the panel.
                ClickTracker.reportClick(view);
                ((ViewGroup) getParent()).removeView(DebugPanel.this);
            }
        });

        // 0x22ffffff is white with alpha 0x22 (34 of 255), so the page behind stays visible except
        // where rows paint their own white background.
        setBackgroundColor(0x22ffffff);
    }

    /**
     * Changes the list the ListView reads, so calls belong on the UI thread; WebBridge runs its
     * handlers through the main looper before they reach this.
     */
    public void appendLog(String msg) {
        mLogs.add(msg);
        Log.d(TAG, "appendLog: " + msg);
        mLogsAdapter.notifyDataSetChanged();
    }

    private void clearLogs() {
        mLogs.clear();
        mLogsAdapter.notifyDataSetChanged();
    }

    private static class LogAdapter extends BaseAdapter {
        private final List<String> mLogs;

        public LogAdapter(List<String> logs) {
            mLogs = logs;
        }

        @Override
        public int getCount() {
            Log.d(TAG, "getCount");
            // Returns 0 for a null list; the list passed in from DebugPanel is never null.
            return mLogs == null ? 0 : mLogs.size();
        }

        @Override
        public Object getItem(int position) {
            return mLogs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift after clearLogs.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given; only a fresh TextView gets layout, colors
            // and padding, so setText is the only step done for every row.
            TextView tv = (TextView) convertView;
            if (tv == null) {
                tv = new TextView(parent.getContext());
                ListView.LayoutParams lp = new ListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                tv.setLayoutParams(lp);
                int padding = DisplayUtil.dpToPx(10, parent.getContext());
                // Leaves an 80dp strip on the right, where the panel's buttons are pinned, against
                // 10dp on the other sides.
                int paddingRight = DisplayUtil.dpToPx(80, parent.getContext());
                tv.setTextColor(Color.BLACK);
                tv.setBackgroundColor(Color.WHITE);
                tv.setPadding(padding, padding, paddingRight, padding);
            }
            tv.setText(mLogs.get(position));
            return tv;
        }
    }
}
