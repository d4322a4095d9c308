/*
 * Shows a user's picture-book products as a tab of ReadUserDetailActivity, loading through
 * ProductListLoader into ReadProductAdapter, with an empty-state text when there are none. The
 * list is built in onActivityCreated from the "userid" argument. The needsRefresh flag gates
 * loading: refreshIfNeeded loads only while the tab is visible and resumed, and a successful load
 * clears the flag. A delete event sets the flag and tries to reload at once, while a publish event
 * only sets it for the next resume or tab show.
 */
package com.alvevel.reading.user.detailpage;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.cydevex.EnumValue;
import cn.cydevex.data.list.DataLoader;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;

import com.alvevel.reading.R;
import com.alvevel.reading.product.picturebook.ProductListLoader;
import com.alvevel.reading.product.picturebook.ProductManager;

import de.greenrobot.event.EventBus;

public class UserProductFragment extends Fragment implements DataLoader.OnLoadedListener, ReadUserDetailActivity.ScrollListener{
    private long userId;
    private ProductListLoader productData;
    private boolean needsRefresh = true;

    private QueryListView listView;
    private TextView emptyView;

    public static UserProductFragment newInstance(long userId) {
        Bundle fragmentArgs = new Bundle();
        fragmentArgs.putLong("userid", userId);
        UserProductFragment profileFragment = new UserProductFragment();
        profileFragment.setArguments(fragmentArgs);
        return profileFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.user_product_fragment, container, false);
        listView = (QueryListView)root.findViewById(R.id.id_stickynavlayout_innerscrollview);
        emptyView = (TextView)root.findViewById(R.id.text_empty);
        ((ReadUserDetailActivity)getActivity()).addScrollListener(this);

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((ReadUserDetailActivity)getActivity()).removeScrollListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null) {
            userId = getArguments().getLong("userid");
        }
        // ReadProductAdapter's delete path casts its data source to ProductListLoader, which this
        // loader satisfies.
        productData = new ProductListLoader(1, userId);
        productData.registerOnLoadedListener(this);
        ReadProductAdapter adapter = new ReadProductAdapter(getActivity(), productData);

        listView.bind(productData, adapter);
        // Pull-to-refresh from the top is turned off, so loads come only from refreshIfNeeded.
        listView.disablePullFromStart();
    }

    @Override
    public void onScrolled(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // The empty text moves by half the scroll offset minus 140 dp. For example, scrollY 400 at
        // density 2 gives 200 - 280 = -80 px.
        emptyView.setTranslationY(scrollY / 2 - DisplayUtil.dpToPx(140.0F, getContext()));
    }

    private void showEmptyState() {
        emptyView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        // The user's own page and other users' pages get different empty messages.
        if (userId == AppComponents.getAccountManager().getUserId()) {
            emptyView.setText(R.string.user_product_empty_me);
        }  else {
            emptyView.setText(R.string.user_product_empty);
        }
    }

    private void showContent() {
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            refreshIfNeeded();
        } else if (productData != null) {
            // Hiding the tab cancels a running load. needsRefresh stays set, so showing the tab
            // again retries.
            productData.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshIfNeeded();
    }

    /**
     * Refreshes only while a refresh is pending and the tab is visible to the user and resumed.
     */
    private void refreshIfNeeded() {
        if (!needsRefresh) {
            return;
        }

        // productData is null until onActivityCreated, and setUserVisibleHint can run before that.
        if (getUserVisibleHint() && isResumed() && productData != null) {
            productData.refresh();
        }
    }

    @Override
    public void onLoaded(boolean success, boolean needLogin, String reason) {
        // A failed load keeps needsRefresh set, so the next resume or tab show tries again.
        if (success) {
            needsRefresh = false;
            if (productData.itemCount() > 0) {
                showContent();
            } else {
                showEmptyState();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered with EventBus while attached, and unregistered in onDetach.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(EnumValue action) {
        // A finished delete reloads at once if the tab is visible and resumed. A finished publish
        // only marks the list for a later reload.
        if (ProductManager.ProductEvent.ProductDeleteFinish == action.getType()) {
            needsRefresh = true;
            refreshIfNeeded();
        } else if (ProductManager.ProductEvent.ProductPublishFinish == action.getType()) {
            needsRefresh = true;
        }
    }

}
