/*
 * Bottom share sheet laid over the current activity's root view. show inflates it, sets the title
 * and wires each platform entry, and every entry or a touch on the backdrop removes the view
 * again. Each platform tap first reports the click to ClickTracker, then passes a fixed index to
 * the OnItemSelectedListener before dismissing. Showing the sheet again always inflates a new
 * instance.
 */
package cn.obvalia.talk.ui.utils.share;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.ActivityHelper;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;

public class ShareDlg extends FrameLayout{
    private TextView titleView;
    private TextView palfishView;
    private TextView circleView;
    private TextView friendsView;
    private TextView weiboView;
    private TextView qqView;
    private TextView cancelView;

    private OnItemSelectedListener listener;

    public ShareDlg(Context context) {
        super(context);
    }

    public ShareDlg(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShareDlg(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static void show(Activity context, String title, boolean isPalfish, OnItemSelectedListener listener) {
        // Nothing is shown for a destroyed activity, and an embedded activity hands over to its
        // parent so the sheet attaches to the outer activity's root.
        if (BaseActivity.isDestroy(context)) {
            return;
        }

        if (null != context.getParent()) {
            context = context.getParent();
        }
        ViewGroup rootView = ActivityHelper.getRootView(context);
        if (null == rootView) {
            return;
        }

        // Inflating with the root as parent but not attached lets the layout's own size parameters
        // apply before addView puts it on top.
        ShareDlg dlg = (ShareDlg) LayoutInflater.from(context).inflate(R.layout.dlg_share_view,
                rootView, false);
        rootView.addView(dlg);
        dlg.setTitle(title);
        dlg.bindListeners(isPalfish);
        // Setting the listener after binding works because the click handlers read the field only
        // when clicked.
        dlg.setListener(listener);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Views are looked up here because show inflates this class from XML; a sheet built in
        // code alone leaves these fields null.
        titleView = (TextView) findViewById(R.id.text_title);
        circleView = (TextView) findViewById(R.id.text_circle);
        friendsView = (TextView) findViewById(R.id.text_friends);
        weiboView = (TextView) findViewById(R.id.text_weibo);
        qqView = (TextView) findViewById(R.id.text_qq);
        palfishView = (TextView) findViewById(R.id.text_palfish);
        cancelView = (TextView) findViewById(R.id.text_cancel);
    }

    public void setTitle(String title) {
        // A null or empty title hides the title row.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setText(title);
            titleView.setVisibility(VISIBLE);
        }
    }

    public void bindListeners(boolean isPalfish) {
        cancelView.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);

                dismiss();
            }
        });
        // The palfish entry is made visible and wired only when requested, and then reports 7 when
        // tapped. Otherwise it keeps the layout's visibility and has no listener.
        if (isPalfish) {
            palfishView.setVisibility(VISIBLE);
            palfishView.setOnClickListener(new OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);

                    if (null != listener) {
                        listener.onEditItemSelected(7);
                    }
                    dismiss();
                }
            });
        }
        // The remaining entries report fixed indices: text_circle 2, text_friends 1, text_weibo 3,
        // text_qq 5; cancel reports nothing.
        circleView.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);

                if (null != listener) {
                    listener.onEditItemSelected(2);
                }
                dismiss();
            }
        });
        friendsView.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);

                if (null != listener) {
                    listener.onEditItemSelected(1);
                }
                dismiss();
            }
        });
        weiboView.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);

                if (null != listener) {
                    listener.onEditItemSelected(3);
                }
                dismiss();
            }
        });
        qqView.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);

                if (null != listener) {
                    listener.onEditItemSelected(5);
                }
                dismiss();
            }
        });
    }

    private void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    private void dismiss() {
        // Dismissing only removes this view from its parent; a second call finds no parent and
        // does nothing.
        ViewGroup rootView = (ViewGroup) getParent();
        if (null != rootView) {
            rootView.removeView(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dismiss();
        return true;
    }

    public interface OnItemSelectedListener {
        void onEditItemSelected(int index);
    }
}
