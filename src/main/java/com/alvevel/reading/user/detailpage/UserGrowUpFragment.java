/*
 * Shows a user's moments list as a tab of ReadUserDetailActivity, with an empty-state text and, on
 * the signed-in user's own page, a publish button. Views are looked up in onCreateView, and the
 * list and adapter are built in onActivityCreated from the "userid" argument. The needsRefresh
 * flag gates loading: tryRefresh loads only while the tab is visible and resumed, a successful
 * load clears the flag, and moment events from EventBus set it again so the next resume or tab
 * show reloads. As a scroll listener of the activity, the fragment shifts the publish button and
 * the empty text as the page scrolls.
 */
package com.alvevel.reading.user.detailpage;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.DataLoader;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.moments.honor.MomentsActivity;
import cn.obvalia.talk.ui.moments.honor.MomentsAdapter;
import cn.obvalia.talk.ui.moments.honor.PodcastEvent;
import cn.obvalia.talk.ui.moments.model.UserMomentList;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.span.SpanUtils;

import com.alvevel.reading.R;

import de.greenrobot.event.EventBus;

public class UserGrowUpFragment extends Fragment implements DataLoader.OnLoadedListener, ReadUserDetailActivity.ScrollListener{
    private long userId;
    private UserMomentList momentsData;
    /**
     * Starts true so the first visible resume loads. It stays true until a load succeeds.
     */
    private boolean needsRefresh = true;

    private QueryListView listView;
    private TextView emptyView;
    private View publishView;


    /**
     * The user id travels in the fragment arguments under "userid", which Android keeps when it
     * re-creates the fragment.
     */
    public static UserGrowUpFragment newInstance(long userId) {
        Bundle fragmentArgs = new Bundle();
        fragmentArgs.putLong("userid", userId);
        UserGrowUpFragment profileFragment = new UserGrowUpFragment();
        profileFragment.setArguments(fragmentArgs);
        return profileFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.user_growup_fragment, container, false);
        listView = (QueryListView)root.findViewById(R.id.id_stickynavlayout_innerscrollview);
        emptyView = (TextView)root.findViewById(R.id.text_empty);
        publishView = root.findViewById(R.id.vg_publish);
        ((ReadUserDetailActivity)getActivity()).addScrollListener(this);

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without arguments, userId stays 0.
        if (getArguments() != null) {
            userId = getArguments().getLong("userid");
        }

        momentsData = new UserMomentList(userId);
        MomentsAdapter adapter = new MomentsAdapter(getActivity(), momentsData);

        listView.bind(momentsData, adapter);

        // onLoaded switches between list and empty text after each load.
        momentsData.registerOnLoadedListener(this);

        // Despite its name, this only sets up the publish button and list padding. Loading happens
        // in tryRefresh.
        refreshIfNeeded();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((ReadUserDetailActivity)getActivity()).removeScrollListener(this);
    }

    @Override
    public void onScrolled(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        publishView.setTranslationY(scrollY);
        emptyView.setTranslationY(scrollY / 2 - DisplayUtil.dpToPx(160.0F, getContext()));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Hiding the tab cancels a running load. needsRefresh stays set, so showing the tab again
        // retries.
        if (isVisibleToUser) {
            tryRefresh();
        } else   if (momentsData != null) {
            momentsData.cancel();
        }
    }

    /**
     * On the user's own page, the empty text is two lines and the second line gets its own color
     * and size.
     */
    private void showEmptyState() {
        emptyView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        if (userId == AppComponents.getAccountManager().getUserId()) {
            String strEmpty = TalkApplication.getInstance().getString(R.string.user_grow_up_empty);
            String strAccent = TalkApplication.getInstance().getString(R.string.user_grow_up_empty2);

            String strEmptyText = strEmpty + "\n" + strAccent;
            // start is where the second line begins, just after the newline. indexOf would find an
            // earlier match if the accent text also appeared in the first line.
            int start = strEmptyText.indexOf(strAccent);
            int end = strAccent.length();
            SpannableString spannableString = SpanUtils.applyColorAndSize(
                    start, end, strEmptyText, ContextCompat.getColor(
                            TalkApplication.getInstance(), R.color.text_color_supplement),
                    DisplayUtil.dpToPx(13.0F, getContext()));
            emptyView.setText(spannableString);
        } else {
            emptyView.setText(R.string.user_other_grow_up_empty);
        }
    }

    private void showContent() {
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    private void refreshIfNeeded() {
        // For the user's own page, the publish button is shown and the inner list gets 50 dp of
        // bottom padding. Other users get zero padding, which resets it.
        if (userId == AppComponents.getAccountManager().getUserId()) {
            publishView.setVisibility(View.VISIBLE);
            publishView.setOnClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    // The click is ignored once the activity is destroyed.
                    if (!BaseActivity.isDestroy(getActivity())) {
                        ShareReport.reportEvent(getActivity(), "Profile_Page", "立即发成长圈动态点击");
                        MomentsActivity.launch(getActivity());
                    }
                }
            });

            ((ListView)listView.getRefreshableView()).setPadding(0, 0, 0, DisplayUtil.dpToPx(50.0F, getActivity()));
        } else {
            publishView.setVisibility(View.GONE);
            ((ListView)listView.getRefreshableView()).setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        tryRefresh();
    }

    /**
     * Refreshes only while a refresh is pending and the tab is visible to the user and resumed.
     */
    private void tryRefresh() {
        if (!needsRefresh) {
            return;
        }
        // momentsData is null until onActivityCreated, and setUserVisibleHint can run before that.
        if (getUserVisibleHint() && isResumed() && momentsData != null) {
            momentsData.refresh();
        }
    }

    @Override
    public void onLoaded(boolean success, boolean needLogin, String reason) {
        // A failed load leaves needsRefresh set and the views unchanged, so the next resume or tab
        // show retries.
        if (success) {
            needsRefresh = false;
            if (momentsData.itemCount() > 0) {
                showContent();
            } else {
                showEmptyState();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered with EventBus for as long as the fragment is attached. onDetach unregisters
        // it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls methods named onEventMainThread on the main thread. These events only mark a
     * refresh as pending, and the reload waits for the next resume or tab show.
     */
    public void onEventMainThread(EnumValue action) {
        if (action.getType() == PodcastEvent.kUpdatePodcastList || action.getType() == PodcastEvent.kDeletePodcast
                || action.getType() == PodcastEvent.kCreatePodcast) {
            needsRefresh = true;
        }
    }

}
