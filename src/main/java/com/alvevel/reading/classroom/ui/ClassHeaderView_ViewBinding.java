/*
 * Connects ClassHeaderView to its layout in the ButterKnife binding style. The constructor finds
 * each required view by id, casts it to the field's type and stores it on the target. It also
 * attaches debouncing click listeners that call invite for vgApplyAuth and tvInvite, and clickRank
 * for tvRank. unbind reverses this by clearing the target's fields and the listeners, and it may
 * run only once per binding.
 */
package com.alvevel.reading.classroom.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.obvalia.talk.ui.widget.BannerView;

import com.alvevel.reading.R;

public class ClassHeaderView_ViewBinding<T extends ClassHeaderView> implements Unbinder {
    /**
     * Non-null from construction until unbind, which treats null as the sign of a second call.
     */
    protected T target;

    /**
     * Kept apart from the target's fields so unbind can still detach listeners after those fields
     * are nulled. tvRank has no field on the target, so viewRank is its only reference.
     */
    private View viewApplyAuth;

    private View viewRank;

    private View viewInvite;

    @UiThread
    public ClassHeaderView_ViewBinding(final T target, View source) {
        this.target = target;

        // The description string goes into the error raised when a required view is missing, and
        // names the field and any method that needed it.
        target.vgEmptyTips = Utils.findRequiredView(source, R.id.vgEmptyTip, "field 'vgEmptyTips'");
        target.tvEmptyEnter = Utils.findRequiredViewAsType(source, R.id.tvEmptyEnter, "field 'tvEmptyEnter'", TextView.class);
        target.tvEmptyDesc = Utils.findRequiredViewAsType(source, R.id.tvEmptyDesc, "field 'tvEmptyDesc'", TextView.class);
        View view;
        view = Utils.findRequiredView(source, R.id.vgApplyAuth, "field 'vgApplyAuth' and method 'invite'");
        target.vgApplyAuth = view;
        viewApplyAuth = view;
        // DebouncingOnClickListener forwards clicks to doClick and drops rapid repeat clicks.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.invite(p0);
            }
        });
        target.vgMyClasses = Utils.findRequiredViewAsType(source, R.id.vgMyClasses, "field 'vgMyClasses'", LinearLayout.class);
        target.bannerView = Utils.findRequiredViewAsType(source, R.id.bvBanner, "field 'bannerView'", BannerView.class);
        view = Utils.findRequiredView(source, R.id.tvInvite, "field 'tvInvite' and method 'invite'");
        // The view was found once, above, and is cast here so the same instance serves as both the
        // field and the listener holder.
        target.tvInvite = Utils.castView(view, R.id.tvInvite, "field 'tvInvite'", TextView.class);
        viewInvite = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.invite(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.tvRank, "method 'clickRank'");
        viewRank = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickRank();
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind throws instead of touching views that were already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.vgEmptyTips = null;
        target.tvEmptyEnter = null;
        target.tvEmptyDesc = null;
        target.vgApplyAuth = null;
        target.vgMyClasses = null;
        target.bannerView = null;
        target.tvInvite = null;

        // The anonymous listeners capture target, so they are removed from the views before the
        // references are dropped.
        viewApplyAuth.setOnClickListener(null);
        viewApplyAuth = null;
        viewInvite.setOnClickListener(null);
        viewInvite = null;
        viewRank.setOnClickListener(null);
        viewRank = null;

        this.target = null;
    }
}
