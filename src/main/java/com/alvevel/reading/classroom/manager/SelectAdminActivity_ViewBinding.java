/*
 * Connects SelectAdminActivity's views and handlers. textSearch, list and tvButton are found by
 * id; every text change on textSearch calls onFilterChange, and a click on tvButton calls
 * onConfirm through a debouncing listener. The watcher and the button view are kept in fields so
 * unbind can detach them after nulling the activity's fields. A second unbind throws
 * IllegalStateException.
 */
package com.alvevel.reading.classroom.manager;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvevel.reading.R;

public class SelectAdminActivity_ViewBinding<T extends SelectAdminActivity> implements Unbinder {
    protected T target;

    /**
     * Kept so unbind can remove exactly this watcher and clear this click listener.
     */
    private View searchView;
    private TextWatcher searchWatcher;
    private View confirmView;

    @UiThread
    public SelectAdminActivity_ViewBinding(final T target, View source) {
        this.target = target;

        // A required lookup followed by a cast, so a missing view or wrong type fails here with a
        // message naming both the field and the method.
        View searchRef = Utils.findRequiredView(source, R.id.text_search, "field 'textSearch' and method 'onFilterChange'");
        target.textSearch = Utils.castView(searchRef, R.id.text_search, "field 'textSearch'", TextView.class);
        this.searchView = searchRef;
        searchWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Forwards each change with the full current text; the before and after callbacks
                // do nothing.
                target.onFilterChange(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        ((TextView) searchRef).addTextChangedListener(searchWatcher);

        target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", ListView.class);

        View confirmRef = Utils.findRequiredView(source, R.id.tvButton, "field 'tvButton' and method 'onConfirm'");
        target.tvButton = Utils.castView(confirmRef, R.id.tvButton, "field 'tvButton'", TextView.class);
        this.confirmView = confirmRef;
        // Filters rapid repeat clicks before calling onConfirm.
        confirmRef.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onConfirm();
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.textSearch = null;
        target.list = null;
        target.tvButton = null;

        ((TextView) this.searchView).removeTextChangedListener(this.searchWatcher);
        this.searchWatcher = null;
        this.searchView = null;

        // Clearing the listener drops its reference to the activity.
        this.confirmView.setOnClickListener(null);
        this.confirmView = null;

        // Cleared last, so a repeated unbind hits the null check.
        this.target = null;
    }
}
