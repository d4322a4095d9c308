/*
 * Shows a VIP or non-VIP badge as the right compound drawable of a text view, and shows no badge
 * when the app-wide VIP feature is off.
 */
package com.alvevel.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import cn.obvalia.talk.app.AppComponents;

import com.alvevel.reading.R;

public class NameWithVipTextView extends DrawableClickableTextView {
    public NameWithVipTextView(Context context) {
        super(context);
    }

    public NameWithVipTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NameWithVipTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shorthand that also shows the non-VIP badge for users who are not VIP.
     */
    public void setIsVIP(boolean isvip) {
        setIsVIP(isvip, true);
    }

    public void setIsVIP(boolean isvip, boolean isShowNotVIPIcon) {
        // The global switch wins: with VIP disabled, no badge shows even for a VIP user. Passing 0
        // as a resource id clears that drawable slot.
        if (!AppComponents.getVipInfo().isVipEnabled()) {
            setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        } else if (isvip) {
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_user_vip, 0);
        } else if(isShowNotVIPIcon){
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_user_not_vip, 0);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }
}
