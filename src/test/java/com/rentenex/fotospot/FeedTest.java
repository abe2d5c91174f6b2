/*
 * Starts the main screen and checks its feed. With a signed-in token, the feed fragment fills a
 * vertical pager with posts and loads more near the end. With a rejected token, the loading label
 * shows a connection error message instead.
 */
package com.rentenex.fotospot;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.rentenex.fotospot.activities.MainActivity;
import com.rentenex.fotospot.main_fragments.FeedFragment;

import org.junit.Test;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FeedTest extends AppTestBase {

    @Test
    public void feedShowsTheSignedInUsersFeedAndPagesNearTheEnd() throws Exception {
        MainActivity main = startMain(TOKEN).get();
        Fragment feed = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(feed instanceof FeedFragment);
        final VerticalViewPager pager = (VerticalViewPager) feed.getView().findViewById(R.id.fragment_feed_vertical_pager);
        // The adapter is set only once the feed has arrived, so its count can be read only after
        // this wait.
        waitUntil(() -> pager.getAdapter() != null);
        assertEquals(8, pager.getAdapter().getCount());
        // The count goes from 8 to 16, which shows that a second batch of 8 items is added after
        // the first rather than replacing it.
        nextPageAfterAFailedTry(i -> pager.setCurrentItem(i, false), () -> pager.getAdapter().getCount(), 2);
        assertEquals(16, pager.getAdapter().getCount());
    }

    @Test
    public void feedShowsTheConnectionErrorWhenTheCallFails() throws Exception {
        MainActivity main = startMain("bad-token").get();
        final TextView loading = (TextView) main.findViewById(R.id.fragment_feed_loading_tv);
        waitUntil(() -> loading.getText().toString().equals("Error check your internet connection!"));
    }
}
