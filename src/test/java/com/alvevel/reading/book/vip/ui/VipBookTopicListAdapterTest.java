/*
 * Builds the VIP topic list adapter on a bare Robolectric activity with a fresh request that has
 * loaded nothing. It checks that the adapter still reports one item, and that this item's view
 * carries the stub string in its name field.
 */
package com.alvevel.reading.book.vip.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alvevel.reading.R;
import com.alvevel.reading.book.vip.topic.VipTopicListRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VipBookTopicListAdapterTest {

    /** The topic list ends with a placeholder card, shown even before any topic has loaded. */
    @Test
    public void listEndsWithPlaceholderCard() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VipBookTopicListAdapter adapter = new VipBookTopicListAdapter(activity, new VipTopicListRequest(),
                new VipBookSizeConfig(activity));
        // With no topics loaded, the single counted item can only be the placeholder.
        assertEquals(1, adapter.getCount());

        // getView is given no view to reuse, so it builds the card itself.
        View card = adapter.getView(0, null, new FrameLayout(activity));
        assertEquals(activity.getString(R.string.vip_book_stub),
                ((TextView) card.findViewById(R.id.tvName)).getText().toString());
    }
}
