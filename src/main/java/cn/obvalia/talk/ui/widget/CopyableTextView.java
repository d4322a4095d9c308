/*
 * A TextView that turns URLs in its text into tappable links and, on long-press, offers a one-item
 * sheet that copies the displayed text to the clipboard and reports the event.
 */
package cn.obvalia.talk.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;

import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.obvalia.talk.ui.utils.ClipboardHelper;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.span.SpanUtils;

import com.alvevel.reading.R;

import java.util.ArrayList;

/**
 * 可拷贝TV
 */
public class CopyableTextView extends AppCompatTextView implements View.OnLongClickListener {

    public CopyableTextView(Context context) {
        this(context, null);
    }

    public CopyableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    /**
     * Both shorter constructors chain here with the platform textViewStyle default.
     * LinkMovementMethod is what lets the link spans built in setText receive taps.
     */
    public CopyableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundResource(R.drawable.item_click_selector);
        setOnLongClickListener(this);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The callback matches the sheet item by its id 1. Returning true consumes the long-press, so
     * no ordinary click follows it.
     */
    @Override
    public boolean onLongClick(View v) {
        ArrayList<XCEditSheet.EditItem> items = new ArrayList<>();
        items.add(new XCEditSheet.EditItem(1, getContext().getString(R.string.copy)));
        XCEditSheet.show(ActivityHelper.getActivity(this), null, items, new XCEditSheet.OnEditItemSelectedListener() {
            @Override
            public void onEditItemSelected(int id) {
                if (1 == id) {
                    ShareReport.reportEvent(getContext(), "Msg_List", "复制消息");
                    ClipboardHelper
                            .copyToClipboard(getContext(), CopyableTextView.this.getText());
                }
            }
        });
        return true;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Non-empty text is flattened with toString, which drops any spans passed in, and then
        // rebuilt by SpanUtils.linkUrls. Null or empty text is passed through unchanged. Copying
        // uses getText, so it copies this linked version.
        super.setText(!TextUtils.isEmpty(text) ? SpanUtils.linkUrls(text.toString()) : text,
                type);
    }

}
