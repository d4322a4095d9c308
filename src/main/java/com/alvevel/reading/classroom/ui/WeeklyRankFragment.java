/*
 * Shows a class's weekly reading ranking for one bussId. onCreate builds the ClassUserWeekRankList
 * and its RankListAdapter, and onCreateView finds the list and empty views. onActivityCreated adds
 * the user's own weekly score header and then the top-three header, binds the list, registers as
 * observer and starts loading. The load comes last because onDataChanged relies on the views and
 * headers already existing. Each data callback shows the empty text or the top three according to
 * list size, then reveals and refreshes the own-score header.
 */
package com.alvevel.reading.classroom.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.cydevex.data.list.QueryList;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import com.alvevel.reading.R;
import com.alvevel.reading.classroom.data.ClassUserWeekRankList;
import com.alvevel.reading.classroom.data.RankItem;
import com.alvevel.reading.classroom.data.WeekScoreInfo;

import java.util.List;

public class WeeklyRankFragment extends Fragment implements QueryList.DataObserver {
    /**
     * Serves as both the list's data source and the observed model, and is shared with the
     * adapter.
     */
    private ClassUserWeekRankList viewModel;
    private QueryListView listView;
    private TextView emptyView;
    private TopThreeRankHeader topThreeHeader;
    private WeeklyRankHeader header;
    private RankListAdapter adapter;
    /**
     * Read from the arguments; used to build the list and passed to WeeklyRankHeader.
     */
    private long bussId;

    /**
     * The "bussid" key must match the one read back in onCreate(Bundle).
     */
    public static WeeklyRankFragment newInstance(long bussId) {
        WeeklyRankFragment fragment = new WeeklyRankFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("bussid", bussId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When getArguments() returns null, bussId stays 0 and the list is built for that value.
        if (getArguments() != null) {
            bussId = getArguments().getLong("bussid");
        }
        viewModel = new ClassUserWeekRankList(bussId);
        adapter = new RankListAdapter(getActivity(), viewModel);
        // Avatar taps in rows report this label.
        adapter.setEventLabel("TAB排行榜-03点用户头像");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_weekly_rank, container, false);
        listView = view.findViewById(R.id.id_stickynavlayout_innerscrollview);
        emptyView = view.findViewById(R.id.tvEmpty);

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hides the soft keyboard whenever this page becomes visible, but only if an activity is
        // attached.
        if (isVisibleToUser) {
            if (getActivity() != null) {
                DisplayUtil.hideKeyboard(getActivity());
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        header = new WeeklyRankHeader(getActivity(), bussId);
        // the own-score header stays hidden until the first data arrives
        header.getRootView().setVisibility(View.GONE);
        // Headers are added before bind and sit above the rows in the order added.
        listView.getRefreshableView().addHeaderView(header.getRootView());
        topThreeHeader = new TopThreeRankHeader(getActivity());
        listView.getRefreshableView().addHeaderView(topThreeHeader);

        listView.bind(viewModel, adapter);
        viewModel.addDataObserver(this);
        viewModel.load();
    }

    /**
     * viewModel is assigned only in onCreate(Bundle); before that, reload does nothing.
     */
    public void reload() {
        if (null != viewModel) {
            viewModel.load();
        }
    }

    @Override
    public void onDataChanged(boolean succ, boolean noMore, String errmsg) {
        // Branches by item count: 0 shows the empty text and hides the top three; 1 or 2 hides the
        // top three without the empty text; 3 or more binds the first three from getTopThree.
        if (viewModel.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            if (topThreeHeader != null) {
                topThreeHeader.hideHeader();
            }
        } else if (viewModel.size() < 3) {
            emptyView.setVisibility(View.GONE);
            if (topThreeHeader != null) {
                topThreeHeader.hideHeader();
            }
        } else if (viewModel.size() >= 3) {
            emptyView.setVisibility(View.GONE);
            List<RankItem> list = viewModel.getTopThree();
            if (topThreeHeader != null) {
                RankItem first = list.get(0);
                RankItem second = list.get(1);
                RankItem third = list.get(2);
                topThreeHeader.bindRanks(viewModel.getUser(first.getUserId()),
                        first,
                        viewModel.getUser(second.getUserId()),
                        second,
                        viewModel.getUser(third.getUserId()),
                        third);
            }
            // Redraws the rows once the top three are bound.
            adapter.notifyDataSetChanged();
        }

        // Runs for every item count, including zero, so the own-score header appears as soon as
        // any data callback arrives.
        if (header != null) {
            header.getRootView().setVisibility(View.VISIBLE);
            WeekScoreInfo scoreInfo = viewModel.getScoreInfo();
            RankItem rankItem = viewModel.getOwnerInfo();
            // The user is looked up by the score info's user id, not by the owner RankItem.
            UserInfo userInfo = viewModel.getUser(scoreInfo.getUserId());
            // fall back to the logged-in account when the list has no entry for the user
            if (userInfo == null) {
                // The account's avatar URL is passed for two of the constructor arguments.
                userInfo = new UserInfo(
                        AppComponents.getAccountManager().getUserId(),
                        AppComponents.getAccountManager().getNickname(),
                        AppComponents.getAccountManager().getAvatarUrl(),
                        AppComponents.getAccountManager().getAvatarUrl(),
                        AppComponents.getAccountManager().getCategory());
            }
            header.bindData(scoreInfo, rankItem, userInfo);
        }
    }
}
