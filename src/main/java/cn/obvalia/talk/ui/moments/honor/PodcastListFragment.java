/*
 * Shows a paged list of moments from HonorList, with load-more and follow buttons, and keeps it in
 * step with other screens through EventBus. Update events replace one entry and redraw at once.
 * Create and delete events only mark the list as stale, and the next onResume reloads it from the
 * top. The fragment registers with EventBus in onViewCreated and unregisters in onDestroy.
 */
package cn.obvalia.talk.ui.moments.honor;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.cydevex.EnumValue;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.ui.moments.model.HonorList;
import cn.obvalia.talk.ui.moments.model.Moment;

import com.alvevel.reading.R;

public class PodcastListFragment extends Fragment
        implements DataSource.DataObserver {

    HonorList momentsPresenter;
    private QueryListView podcastList;
    MomentsAdapter momentsAdapter;
    /**
     * Set by create and delete events, then read and cleared in onResume, so several events in a
     * row cause only one reload.
     */
    private boolean needsRefresh;

    public static PodcastListFragment newInstance() {
        return new PodcastListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.view_podcast_fragment, container, false);
        podcastList = (QueryListView) v.findViewById(R.id.qvPodcast);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        momentsPresenter = new HonorList();
        momentsAdapter = new MomentsAdapter(getActivity(), momentsPresenter);
        // Lets the adapter ask for a reload from the top, for example after a follow change.
        momentsAdapter.setRefreshListener(new MomentsAdapter.RefreshListener() {
            @Override
            public void onRefresh() {
                podcastList.refreshFromTop();
            }
        });
        momentsAdapter.enableFollow();
        momentsPresenter.addDataObserver(this);
        podcastList.setLoadMoreOnLastItemVisible(true);
        podcastList.bind(momentsPresenter, momentsAdapter);
        podcastList.refreshFromTop();
        // Paired with the de.greenrobot.event.EventBus.getDefault().unregister(this) call in onDestroy().
        if (!de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
            // EventBus throws if the same subscriber registers twice. The view can be created
            // again for the same fragment while its registration lasts until onDestroy.
            de.greenrobot.event.EventBus.getDefault().register(this);
        }
    }

    /**
     * Does nothing before onCreateView has found the list view.
     */
    public void refresh() {
        if (podcastList != null) {
            podcastList.refreshFromTop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDataChanged() {

    }

    /**
     * Called by EventBus on the main thread. Events arrive only after registration, and the
     * presenter and adapter exist by then.
     */
    public void onEventMainThread(EnumValue e) {
        if (PodcastEvent.kUpdatePodcastList == e.getType()) {
            Moment moment = (Moment) e.getValue();
            // An update swaps in the changed moment and invalidates the adapter at once. Create
            // and delete only set a flag that onResume() acts on.
            momentsPresenter.replaceMoment(moment);
            momentsAdapter.notifyDataSetInvalidated();
        } else if (e.getType() == PodcastEvent.kCreatePodcast ||
                e.getType() == PodcastEvent.kDeletePodcast) {
            // Create and delete change which entries exist, so the list is reloaded from onResume()
            // instead of patched in place.
            needsRefresh = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needsRefresh) {
            needsRefresh = false;
            refresh();
        }
    }
}
