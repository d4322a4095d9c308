/*
 * Lists the users who liked one moment. start() passes the moment id and the like count. initData
 * builds a LikeList for that id (0 if the extra is missing), and initViews puts the count in the
 * title, binds the list and loads it from the top.
 */
package cn.obvalia.talk.ui.moments.honor;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.moments.model.LikeList;

import com.alvevel.reading.R;

public class PodcastLikersActivity  extends BaseActivity {

    private QueryListView likersList;
    private LikeList likersPresenter;

    /**
     * likerCount only feeds the title and is shown as passed; the list itself comes from the
     * server.
     */
    public static void start(Context context, long id, int likerCount) {
        Intent intent = new Intent(context, PodcastLikersActivity.class);
        intent.putExtra("podcast_id", id);
        intent.putExtra("liker_count", likerCount);

        Router.getInstance().addHistory(new Pair<>(
                PodcastLikersActivity.class.getName(),
                String.format("/im/moment/like/list/%d", id)));
        context.startActivity(intent);
    }

    @Override
    protected boolean initData() {
        long podcastId = getIntent().getLongExtra("podcast_id", 0);
        likersPresenter = new LikeList(podcastId);
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_student_list;
    }

    @Override
    protected void getViews() {
        likersList = (QueryListView) findViewById(R.id.qvMemberInfo);
    }

    @Override
    protected void initViews() {
        mNavBar.setLeftText(getString(R.string.moment_liker_list_title, getIntent().getIntExtra("liker_count", 0)));
        MemberInfoAdapter adapter = new MemberInfoAdapter(this, likersPresenter);
        likersList.bind(likersPresenter, adapter);
        likersList.refreshFromTop();
    }

    @Override
    protected void registerListeners() {
    }
}
