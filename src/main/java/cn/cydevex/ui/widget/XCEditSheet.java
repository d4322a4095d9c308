package cn.cydevex.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import cn.cydevex.resource.R2;

/**
 * A bottom sheet of menu items, each with an id and text and optionally an icon (layout
 * view_edit_sheet). Picking an item closes the sheet and hands the item's id to the listener;
 * cancel, the mask or a back press close it without a pick.
 */
public class XCEditSheet extends FrameLayout implements View.OnClickListener {

    public static class Item {
        public final int id;
        public final int iconRes;
        public final String text;

        public Item(int id, String text) {
            this(id, 0, text);
        }

        /**
         * iconRes 0 means no icon.
         */
        public Item(int id, int iconRes, String text) {
            this.id = id;
            this.iconRes = iconRes;
            this.text = text;
        }
    }

    public static class EditItem extends Item {
        public EditItem(int id, String text) {
            super(id, text);
        }

        public EditItem(int id, int iconRes, String text) {
            super(id, iconRes, text);
        }
    }

    /**
     * Receives the id of the picked item. The other listener names callers use extend it.
     */
    public interface OnEditItemSelectedListener {
        void onEditItemSelected(int id);
    }

    public interface OnItemSelectedListener extends OnEditItemSelectedListener {
    }

    public interface ItemSelectListener extends OnEditItemSelectedListener {
    }

    private ViewGroup itemContainer;
    private TextView titleView;
    private View frame;
    private OnEditItemSelectedListener listener;

    public XCEditSheet(Context context) {
        super(context);
    }

    public XCEditSheet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XCEditSheet(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        frame = findViewById(R2.Id.dlgFrame);
        titleView = (TextView) findViewById(R2.Id.tvTitle);
        itemContainer = (ViewGroup) findViewById(R2.Id.vgActionContainer);
        findViewById(R2.Id.vMask).setOnClickListener(this);
        findViewById(R2.Id.bnCancel).setOnClickListener(this);
    }

    /**
     * A null or empty title hides the title row. A sheet already shown is refilled. Null when the
     * activity has no window.
     */
    public static XCEditSheet show(Activity activity, String title, List<? extends Item> items,
                                   OnEditItemSelectedListener listener) {
        XCEditSheet sheet = InWindow.obtain(activity, R2.Id.viewEditSheet, R2.Layout2.view_edit_sheet);
        if (sheet == null) {
            return null;
        }
        sheet.listener = listener;
        if (TextUtils.isEmpty(title)) {
            sheet.titleView.setVisibility(View.GONE);
        } else {
            sheet.titleView.setText(title);
            sheet.titleView.setVisibility(View.VISIBLE);
        }
        sheet.itemContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(sheet.getContext());
        for (Item item : items) {
            View itemView = inflater.inflate(R2.Layout2.view_edit_sheet_item, sheet.itemContainer, false);
            ((TextView) itemView.findViewById(R2.Id.tvItem)).setText(item.text);
            ImageView icon = (ImageView) itemView.findViewById(R2.Id.ivIcon);
            if (item.iconRes != 0) {
                icon.setImageResource(item.iconRes);
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
            itemView.setTag(item);
            itemView.setOnClickListener(sheet);
            sheet.itemContainer.addView(itemView);
        }
        sheet.frame.startAnimation(AnimationUtils.loadAnimation(sheet.getContext(), R2.Anim.menu_show));
        return sheet;
    }

    public static XCEditSheet showSheet(Activity activity, String title, List<? extends Item> items,
                                        OnEditItemSelectedListener listener) {
        return show(activity, title, items, listener);
    }

    public static boolean isShowing(Activity activity) {
        return InWindow.find(activity, R2.Id.viewEditSheet) != null;
    }

    /**
     * Closes the shown sheet without a pick. False when none is shown.
     */
    public static boolean onBackPressed(Activity activity) {
        return InWindow.close(activity, R2.Id.viewEditSheet);
    }

    @Override
    public void onClick(View v) {
        InWindow.remove(this);
        Object item = v.getTag();
        if (item instanceof Item && listener != null) {
            listener.onEditItemSelected(((Item) item).id);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
