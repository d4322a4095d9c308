/*
 * Binds each child view of a VipBookTopicListHeader by resource id and clears the bindings again
 * on unbind. The constructor assigns the header's fields from the source view; unbind nulls them
 * along with the stored target, so it can succeed only once.
 */
package com.alvevel.reading.book.vip.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.obvalia.talk.ui.widget.BannerView;

import com.alvevel.reading.R;

public class VipBookTopicListHeader_ViewBinding<T extends VipBookTopicListHeader> implements Unbinder {
    /**
     * Cleared by unbind; a null value marks the bindings as already released.
     */
    protected T target;

    @UiThread
    public VipBookTopicListHeader_ViewBinding(T target, View source) {
        this.target = target;

        // Each required lookup throws if the id is missing from source, and the typed variants
        // also check the view's class; the quoted text names the field in that error.
        target.bvBanner = Utils.findRequiredViewAsType(source, R.id.bv_banner, "field 'bvBanner'", BannerView.class);
        target.vgVip = Utils.findRequiredView(source, R.id.vg_vip, "field 'vgVip'");
        target.textVipButton = Utils.findRequiredViewAsType(source, R.id.text_vip_button, "field 'textVipButton'", TextView.class);
        target.imgAvator = Utils.findRequiredViewAsType(source, R.id.img_avator, "field 'imgAvator'", ImageView.class);
        target.textVipDesc = Utils.findRequiredViewAsType(source, R.id.text_vip_desc, "field 'textVipDesc'", TextView.class);
        target.vgVipWithRemind = Utils.findRequiredView(source, R.id.vg_vip_with_remind, "field 'vgVipWithRemind'");
        target.textVipButtonWithRemind = Utils.findRequiredViewAsType(source, R.id.text_vip_button_with_remind, "field 'textVipButtonWithRemind'", TextView.class);
        target.imgAvatorWithRemind = Utils.findRequiredViewAsType(source, R.id.img_avator_with_remind, "field 'imgAvatorWithRemind'", ImageView.class);
        target.textVipDescWithRemind = Utils.findRequiredViewAsType(source, R.id.text_vip_desc_with_remind, "field 'textVipDescWithRemind'", TextView.class);
        target.textVipRemind = Utils.findRequiredViewAsType(source, R.id.text_vip_remind, "field 'textVipRemind'", TextView.class);
        target.viewDivider = Utils.findRequiredView(source, R.id.view_divider, "field 'viewDivider'");
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // A second unbind fails here because the first one nulled target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.bvBanner = null;
        target.vgVip = null;
        target.textVipButton = null;
        target.imgAvator = null;
        target.textVipDesc = null;
        target.vgVipWithRemind = null;
        target.textVipButtonWithRemind = null;
        target.imgAvatorWithRemind = null;
        target.textVipDescWithRemind = null;
        target.textVipRemind = null;
        target.viewDivider = null;

        this.target = null;
    }
}
