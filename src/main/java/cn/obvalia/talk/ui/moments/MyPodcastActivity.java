/*
 * Shows the moments of the shared PodcastList from AppComponents in a QueryListView through a
 * MomentsAdapter. initData reads the count and the list. getViews finds the list view, and
 * initViews builds the adapter and binds it. registerListeners hooks this activity onto the list
 * and sets the adapter callbacks. The list outlives the activity, so onDestroy detaches the same
 * listeners. Events arriving on the main thread swap an edited moment into the list.
 */
package cn.obvalia.talk.ui.moments;

import cn.cydevex.EnumValue;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.data.list.QueryList;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.moments.honor.MomentCreateActivity;
import cn.obvalia.talk.ui.moments.honor.MomentsAdapter;
import cn.obvalia.talk.ui.moments.honor.PodcastEvent;
import cn.obvalia.talk.ui.moments.model.Moment;
import cn.obvalia.talk.ui.moments.model.PodcastList;

import com.alvevel.reading.R;

public class MyPodcastActivity extends BaseActivity implements DataSource.DataObserver, QueryList.OnQueryFinishListener {
    private PodcastList podcastList;
    private MomentsAdapter adapter;
    private QueryListView podcastListView;
    private int podcastCount;

    public MyPodcastActivity() {
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_my_podcast;
    }

    @Override
    protected boolean initData() {
        this.podcastCount = this.getIntent().getIntExtra("count", 0);
        this.podcastList = AppComponents.getMomentsManager();
        return true;
    }

    @Override
    protected void getViews() {
        this.podcastListView = (QueryListView)this.findViewById(R.id.qvPodcast);
    }

    @Override
    protected void initViews() {
        this.mNavBar.setRightImageResource(R.drawable.add_note);
        // With a count extra of 3 the text is the my_moments string followed by "(3)"; without the
        // extra it ends in "(0)".
        this.mNavBar.setLeftText(this.getString(R.string.my_moments) + "(" + this.podcastCount + ")");
        this.adapter = new MomentsAdapter(this, this.podcastList);
        this.podcastListView.bind(this.podcastList, this.adapter);
        // Guests skip this call, so observers of the shared list are only notified here for
        // signed-in users.
        if(!AppComponents.getAccountManager().isGuest()) {
            this.podcastList.notifyObservers();
        }

    }

    @Override
    protected void registerListeners() {
        if(this.podcastList != null) {
            this.podcastList.registerOnQueryFinishListener(this);
            this.podcastList.addDataObserver(this);
        }

        // adapter is created in initViews and used here without a null check, so initViews must
        // have run before this method.
        this.adapter.setDetailClickListener(new MomentsAdapter.DetailClickListener() {
            @Override
            public void onDetailClick() {
            }
        });
        this.adapter.setPlayListener(new MomentsAdapter.PlayListener() {
            @Override
            public void onPlayStart() {

            }
        });
    }

    @Override
    protected void onNavBarRightViewClick() {
        MomentCreateActivity.launchPictureText(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors registerListeners; without it the shared list would keep calling back into a
        // destroyed activity.
        if(this.podcastList != null) {
            this.podcastList.unregisterOnQueryFinishListener(this);
            this.podcastList.removeDataObserver(this);
        }

    }

    @Override
    public void onQueryFinish(boolean success, boolean hasMore, String errMsg) {
    }

    @Override
    public void onDataChanged() {
    }

    @Override
    public void onEventMainThread(EnumValue event) {
        super.onEventMainThread(event);
        // Only a Moment payload is applied and other values of this event type are ignored;
        // updateMoment replaces every entry with the same id.
        if(event.getType() == PodcastEvent.kUpdatePodcastList) {
            Object value = event.getValue();
            if(value != null && value instanceof Moment) {
                this.podcastList.updateMoment((Moment)value);
            }
        }

    }
}
