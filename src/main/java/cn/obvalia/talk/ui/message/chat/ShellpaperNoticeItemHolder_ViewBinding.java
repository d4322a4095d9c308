/*
 * Connects ShellpaperNoticeItemHolder's two view fields to views in its row by id, and clears them
 * again on unbind.
 */
package cn.obvalia.talk.ui.message.chat;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvevel.reading.R;

public class ShellpaperNoticeItemHolder_ViewBinding<T extends ShellpaperNoticeItemHolder>
        implements Unbinder {
    protected T target;

    @UiThread
    public ShellpaperNoticeItemHolder_ViewBinding(T target, View source) {
        this.target = target;

        // Each description names the field in the error raised when the required view is missing
        // or of another type.
        target.imgIcon = Utils.findRequiredViewAsType(source, R.id.img_icon, "field 'imgIcon'", ImageView.class);
        target.textTips = Utils.findRequiredViewAsType(source, R.id.text_tips, "field 'textTips'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // A second unbind throws, because the first call clears target at its end.
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");

        target.imgIcon = null;
        target.textTips = null;

        this.target = null;
    }
}
