/*
 * Binds BookDifficultyListActivity's views from its layout and wires three of them to its click
 * handlers; unbind later undoes all of it. Every lookup is a required one, so a missing id or a
 * wrong view type fails at bind time with the quoted field description, not later. The three
 * clickable views are kept in fields so that unbind can remove their listeners. unbind may run
 * only once; a second call throws.
 */
package com.alvevel.reading.level;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvevel.reading.R;

public class BookDifficultyListActivity_ViewBinding<T extends BookDifficultyListActivity> implements Unbinder {
  /**
   * Becomes null after unbind, which is what marks the bindings as cleared.
   */
  protected T target;

  private View view2131493092;

  private View view2131493096;

  private View view2131493098;

  @UiThread
  public BookDifficultyListActivity_ViewBinding(final T target, View source) {
    this.target = target;

    target.tvUserLevelInfo = Utils.findRequiredViewAsType(source, R.id.tv_user_level_info, "field 'tvUserLevelInfo'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.tv_book_select, "field 'tvBookSelect' and method 'onSelectBookFileter'");
    target.tvBookSelect = Utils.castView(view, R.id.tv_book_select, "field 'tvBookSelect'", TextView.class);
    view2131493096 = view;
    // DebouncingOnClickListener drops repeated clicks that come in quick succession, so a double
    // tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSelectBookFileter();
      }
    });
    view = Utils.findRequiredView(source, R.id.img_rule, "field 'imgRule' and method 'onClickRule'");
    target.imgRule = Utils.castView(view, R.id.img_rule, "field 'imgRule'", ImageView.class);
    view2131493092 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickRule();
      }
    });
    target.difficultyList = Utils.findRequiredViewAsType(source, R.id.difficulty_list, "field 'difficultyList'", RecyclerView.class);
    target.viewpager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewpager'", ViewPager.class);
    view = Utils.findRequiredView(source, R.id.tvExplain, "field 'tvExplain' and method 'onClickExplain'");
    target.tvExplain = Utils.castView(view, R.id.tvExplain, "field 'tvExplain'", TextView.class);
    view2131493098 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickExplain();
      }
    });
    target.tvPk = Utils.findRequiredViewAsType(source, R.id.tvPk, "field 'tvPk'", TextView.class);
    // vgButtons is kept as a plain View, so no type check is made on it.
    target.vgButtons = Utils.findRequiredView(source, R.id.vgButtons, "field 'vgButtons'");
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.tvUserLevelInfo = null;
    target.tvTitle = null;
    target.tvBookSelect = null;
    target.imgRule = null;
    target.difficultyList = null;
    target.viewpager = null;
    target.tvExplain = null;
    target.tvPk = null;
    target.vgButtons = null;

    // Removing the listeners stops these views from holding the activity through their callbacks.
    view2131493096.setOnClickListener(null);
    view2131493096 = null;
    view2131493092.setOnClickListener(null);
    view2131493092 = null;
    view2131493098.setOnClickListener(null);
    view2131493098 = null;

    this.target = null;
  }
}
