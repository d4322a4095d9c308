/*
 * Shows one class ranking list in a fragment. The type given to newInstance picks which
 * ClassRankList to load. The list view is bound to that source and a rank-showing adapter, then
 * refreshed from the top.
 */
package com.alvevel.reading.classroom.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.cydevex.ui.widget.queryview.QueryListView;

import com.alvevel.reading.R;
import com.alvevel.reading.classroom.data.ClassRankList;

public class ClassRankListFragment extends Fragment {

    private ClassRankList rankDataSource;
    private ClassDiscoverAdapter adapter;
    private int type;

    public static ClassRankListFragment newInstance(int type) {
        ClassRankListFragment fragment = new ClassRankListFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the type stays 0, so the fragment loads the first ranking.
        Bundle bundle = getArguments();
        if (bundle != null) {
            type = bundle.getInt("type");
        }

        // Type 0 loads ClassRankList(0), and any other value loads ClassRankList(2), so type 1 and
        // type 5 both give the second list.
        if (type == 0) {
            rankDataSource = new ClassRankList(0);
        } else {
            rankDataSource = new ClassRankList(2);
        }

        // The source and adapter are built once per fragment, so a recreated view rebinds and
        // reloads the same list. The three-argument constructor leaves the enter label off.
        adapter = new ClassDiscoverAdapter(getActivity(), rankDataSource, true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rank_list, container, false);
        QueryListView listView = (QueryListView) view.findViewById(R.id.lvRank);
        listView.bind(rankDataSource, adapter);
        listView.refreshFromTop();

        return view;
    }
}
