package cn.cydevex.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import cn.cydevex.resource.R2;

/**
 * A sheet of text actions sliding up from the bottom of the activity (layout view_action_sheet).
 * Picking one closes the sheet and hands its text to the listener; cancel, the mask or a back
 * press close it without a pick.
 */
public class XCActionSheet extends FrameLayout implements View.OnClickListener {

    /**
     * Receives the text of the picked item. The other listener names callers use extend it.
     */
    public interface OnItemClickListener {
        void onItemClick(String item);
    }

    public interface OnItemSelectedListener extends OnItemClickListener {
        void onItemSelected(String item);

        @Override
        default void onItemClick(String item) {
            onItemSelected(item);
        }
    }

    public interface OnActionItemClickListener extends OnItemClickListener {
        void onActionItemClick(String item);

        @Override
        default void onItemClick(String item) {
            onActionItemClick(item);
        }
    }

    private ViewGroup itemContainer;
    private View frame;
    private OnItemClickListener listener;

    public XCActionSheet(Context context) {
        super(context);
    }

    public XCActionSheet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XCActionSheet(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        frame = findViewById(R2.Id.dlgFrame);
        itemContainer = (ViewGroup) findViewById(R2.Id.vgActionContainer);
        findViewById(R2.Id.vMask).setOnClickListener(this);
        findViewById(R2.Id.bnCancel).setOnClickListener(this);
    }

    /**
     * A sheet already shown is refilled with the new items. Null when the activity has no window.
     */
    public static XCActionSheet show(Activity activity, List<String> items, OnItemClickListener listener) {
        XCActionSheet sheet = InWindow.obtain(activity, R2.Id.viewActionSheet, R2.Layout2.view_action_sheet);
        if (sheet == null) {
            return null;
        }
        sheet.listener = listener;
        sheet.itemContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(sheet.getContext());
        for (String item : items) {
            View itemView = inflater.inflate(R2.Layout2.view_action_sheet_item, sheet.itemContainer, false);
            TextView textView = (TextView) itemView.findViewById(R2.Id.tvItem);
            textView.setText(item);
            itemView.setTag(item);
            itemView.setOnClickListener(sheet);
            sheet.itemContainer.addView(itemView);
        }
        sheet.frame.startAnimation(AnimationUtils.loadAnimation(sheet.getContext(), R2.Anim.menu_show));
        return sheet;
    }

    /**
     * Closes the shown sheet without a pick. False when none is shown.
     */
    public static boolean onBackPressed(Activity activity) {
        return InWindow.close(activity, R2.Id.viewActionSheet);
    }

    @Override
    public void onClick(View v) {
        InWindow.remove(this);
        Object item = v.getTag();
        if (item instanceof String && listener != null) {
            listener.onItemClick((String) item);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
