/*
 * Shows one message inside the activity's window through InWindow, using the view with id
 * viewTipsDlg and layout view_tips_dlg, and removes it on a finger lift anywhere over it or
 * through onBackPressed.
 */
package cn.cydevex.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.resource.R2;

/**
 * An in-window tip (layout view_tips_dlg) that any tap or a back press closes.
 */
public class XCTipsDlg extends FrameLayout {

    private TextView messageView;

    public XCTipsDlg(Context context) {
        super(context);
    }

    public XCTipsDlg(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XCTipsDlg(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // show writes the message into this field, so the tip has to come from inflating
        // view_tips_dlg for it to be set.
        messageView = (TextView) findViewById(R2.Id.tvMessage);
    }

    public static XCTipsDlg show(Activity activity, String message) {
        XCTipsDlg dlg = InWindow.obtain(activity, R2.Id.viewTipsDlg, R2.Layout2.view_tips_dlg);
        // When obtain returns null no text is set and the null goes back to the caller.
        if (dlg != null) {
            dlg.messageView.setText(message);
        }
        return dlg;
    }

    /**
     * False when no tip is shown.
     */
    public static boolean onBackPressed(Activity activity) {
        return InWindow.close(activity, R2.Id.viewTipsDlg);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Removing on ACTION_UP rather than on ACTION_DOWN lets the whole gesture land here;
        // returning true for every event keeps views underneath from getting any touch while the
        // tip shows.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            InWindow.remove(this);
        }
        return true;
    }
}
