/*
 * Supplies the book pager with one fragment per page plus one trailing end page. The end slot
 * holds FreeVipBookEndFragment when the page list cannot be read in full, and
 * PictureBookEndPageFragment otherwise. Ordinary pages prefetch their audio or record file into
 * DiskCache, then get a portrait or landscape page fragment depending on the current orientation.
 * getItemPosition makes the pager rebuild some fragments when the data set changes.
 */
package com.alvevel.reading.product.ui.pages;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import cn.cydevex.util.DiskCache;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.TalkApplication;

import com.alvevel.reading.book.ui.FreeVipBookEndFragment;
import com.alvevel.reading.product.picturebook.BookPage;
import com.alvevel.reading.product.picturebook.ProductPageList;
import com.alvevel.reading.product.ui.pages.widgets.PictureBookLandPageFragment;

class PictureBookPagerAdapter extends FragmentStatePagerAdapter {

    private final ProductPageList pageList;
    private final boolean showAnswer;
    private final int mode;
    /**
     * Constant true, so isEndPosition depends only on the position.
     */
    private final boolean enabled = true;
    private final boolean useTitle;

    public PictureBookPagerAdapter(FragmentManager fm, ProductPageList pageList, boolean showAnswer, int mode, boolean useTitle) {
        super(fm);
        this.pageList = pageList;
        this.showAnswer = showAnswer;
        this.useTitle = useTitle;
        this.mode = mode;
    }

    @Override
    public Fragment getItem(int position) {
        if (isEndPosition(position)) {
            if(!pageList.canReadAll()){
                return FreeVipBookEndFragment.newInstance();
            }else{
                return new PictureBookEndPageFragment();
            }
        }

        BookPage page = pageList.getPage(position);
        if(page != null) {
            // useTitle selects the record path instead of the audio path for prefetching.
            String path = useTitle ? page.getRecordPath() : page.getAudioPath();
            DiskCache.getInstance().prefetch(path);
        }

        if(DisplayUtil.isPortrait(TalkApplication.getInstance())){
            return PictureBookPageFragment.newInstance(pageList.getPage(position), mode, this.showAnswer);
        }

        return PictureBookLandPageFragment.newInstance(pageList.getPage(position), mode, this.showAnswer);
    }

    @Override
    public int getCount() {
        // With no pages and full access there is nothing to show at all. With no pages and limited
        // access, the count is 1 and holds just the free-VIP end page. For example, 10 pages give
        // a count of 11, with the end page at position 10.
        int count = pageList.getPageCount();
        if(count == 0 && pageList.canReadAll()){
            return 0;
        }

        // one extra page for the end page
        return count +1;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager recreate the fragment on notifyDataSetChanged. This always
        // applies to the free-VIP end page, and on tablets it applies to every page.
        if (object instanceof FreeVipBookEndFragment || DisplayUtil.isTablet(TalkApplication.getInstance())) {
            return POSITION_NONE;
        } else {
            return super.getItemPosition(object);
        }
    }

    public boolean isEndPosition(int position) {
        // With a count of 11 the end position is 10. With a count of 0, getCount() - 1 is -1, and
        // the position >= 0 test rejects it.
        return enabled && position >= 0 && position == getCount() - 1;
    }

    public Fragment getFragment(ViewPager viewPager, int position) {
        // instantiateItem returns the fragment already held for that position, or creates one
        // through getItem.
        return (Fragment) instantiateItem(viewPager, position);
    }

}
