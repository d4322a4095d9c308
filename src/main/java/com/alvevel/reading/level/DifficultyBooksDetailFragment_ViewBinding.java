/*
 * ButterKnife binding for DifficultyBooksDetailFragment. Its constructor fills the fragment's
 * three @BindView fields from the inflated view, and unbind sets them back to null. The fragment
 * keeps it as the Unbinder returned by ButterKnife.bind.
 */
package com.alvevel.reading.level;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.cydevex.ui.widget.queryview.QueryGridView;

import com.alvevel.reading.R;
import com.alvevel.reading.app.home.ui.HomeGuideImageView;

public class DifficultyBooksDetailFragment_ViewBinding<T extends DifficultyBooksDetailFragment> implements Unbinder {
    protected T target;

    @UiThread
    public DifficultyBooksDetailFragment_ViewBinding(T target, View source) {
        this.target = target;

        // findRequired* throws if the id is missing from the layout or the view has the wrong
        // type.
        target.qvBooks = Utils.findRequiredViewAsType(source, R.id.qvBooks, "field 'qvBooks'", QueryGridView.class);
        target.vgGuideContainer = Utils.findRequiredView(source, R.id.vg_guide_container, "field 'vgGuideContainer'");
        target.imgFreshGuide = Utils.findRequiredViewAsType(source, R.id.img_fresh_guide, "field 'imgFreshGuide'", HomeGuideImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // A second unbind throws because the first one cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.qvBooks = null;
        target.vgGuideContainer = null;
        target.imgFreshGuide = null;

        this.target = null;
    }
}
