/*
 * Puts text on the system clipboard as a plain-text clip under a fixed label and confirms with a
 * toast; a null context makes it return without doing anything.
 */
package cn.obvalia.talk.ui.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import cn.cydevex.util.ToastUtil;

import com.alvevel.reading.R;

/**
 * 剪贴板辅助类
 */
public class ClipboardHelper {
    public static void copyToClipboard(Context context, CharSequence text) {
        if (context == null) {
            return;
        }

        ClipboardManager clipboardManager =
                (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("palfish", text);
        clipboardManager.setPrimaryClip(clip);
        ToastUtil.show(R.string.copy_text_success);
    }
}
