/*
 * Hosts a one-page list of moments in a pager and, from the nav bar's right button, offers a
 * choice between creating a text-and-picture moment and a video podcast. A kDeletePodcast event
 * refreshes the list fragment.
 */
package cn.obvalia.talk.ui.moments.honor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

import cn.cydevex.EnumValue;
import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.ViewPagerFixed;
import cn.cydevex.ui.widget.XCActionSheet;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;

import java.util.ArrayList;

public class MomentsActivity extends BaseActivity {
    private ViewPagerFixed pager;
    /**
     * One slot, filled in getViews before initViews builds the adapter that reads it; the
     * adapter's page count follows the array length.
     */
    private final Fragment[] fragments = new Fragment[1];

    public static void launch(Activity activity) {
        Router.getInstance().open(activity, "/honor/list");
    }

    public static void launch(Context context) {
        context.startActivity(new Intent(context, MomentsActivity.class));
    }

    @Override
    protected boolean initData() {
        // Reports the page entry once each time the screen's data is set up.
        ShareReport.reportEvent(this, "Moments_Page", "页面进入");

        return true;
    }

    @Override
    protected void getViews() {
        pager = (ViewPagerFixed) findViewById(R.id.viewPager);
        fragments[0] = PodcastListFragment.newInstance();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_palfish_podcast;
    }

    @Override
    protected void registerListeners() {}

    @Override
    public void onEventMainThread(EnumValue event) {
        super.onEventMainThread(event);
        if (event.getType() == PodcastEvent.kDeletePodcast) {
            // Only a PodcastListFragment in slot zero is refreshed; anything else is ignored.
            if (fragments[0] != null && fragments[0] instanceof PodcastListFragment) {
                ((PodcastListFragment)fragments[0]).refresh();
            }
        }
    }

    @Override
    protected void initViews() {
        // Pages come straight from the fragments array, so the pager never builds fragments
        // itself.
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }
        };
        pager.setAdapter(adapter);
        // Page 0 is the only page.
        pager.setCurrentItem(0, true);
    }

    @Override
    protected void onNavBarRightViewClick() {
        // Menu order puts moment creation first and podcast second.
        ArrayList<String> menu = new ArrayList<>();
        final String podcastTitle = getString(R.string.create_video_podcast);
        final String momentTitle = getString(R.string.moments_create_title);
        menu.add(momentTitle);
        menu.add(podcastTitle);

        final MomentsActivity activity = this;

        XCActionSheet.show(this, menu, new XCActionSheet
                .OnItemClickListener() {
            @Override
            public void onItemClick(String item) {
                // Choices are matched by their display text, so the two strings must differ for
                // the second branch to be reachable.
                if (item.equals(momentTitle)) {
                    MomentCreateActivity.launchPictureText(activity);
                } else if (item.equals(podcastTitle)) {
                    PodcastCreateActivity.launchVideo(activity);
                }
            }
        });
    }
}
