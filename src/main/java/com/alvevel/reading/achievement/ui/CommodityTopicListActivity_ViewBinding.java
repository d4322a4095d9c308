/*
 * Connects the five view fields of CommodityTopicListActivity to the views with matching ids
 * inside the given source view, and sets them back to null on unbind.
 */
package com.alvevel.reading.achievement.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.cydevex.ui.widget.ViewPagerFixed;
import cn.obvalia.talk.ui.widget.SimpleViewPagerIndicator;

import com.alvevel.reading.R;

public class CommodityTopicListActivity_ViewBinding<T extends CommodityTopicListActivity> implements Unbinder {
  protected T target;

  @UiThread
  public CommodityTopicListActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent from the source view or the view has another type;
    // the quoted field name appears in that error.
    target.indicator = Utils.findRequiredViewAsType(source, R.id.id_stickynavlayout_indicator, "field 'indicator'", SimpleViewPagerIndicator.class);
    target.viewPagerFixed = Utils.findRequiredViewAsType(source, R.id.id_stickynavlayout_viewpager, "field 'viewPagerFixed'", ViewPagerFixed.class);
    target.commodityHeadView = Utils.findRequiredViewAsType(source, R.id.view_commodity_head, "field 'commodityHeadView'", CommodityHeadView.class);
    target.viewTitle = Utils.findRequiredViewAsType(source, R.id.navBar, "field 'viewTitle'", CommodityTitleView.class);
    target.imvFreeBox = Utils.findRequiredViewAsType(source, R.id.imvFreeBox, "field 'imvFreeBox'", BoxView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Unbinding works once; a second call throws because target was already set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.indicator = null;
    target.viewPagerFixed = null;
    target.commodityHeadView = null;
    target.viewTitle = null;
    target.imvFreeBox = null;

    this.target = null;
  }
}
