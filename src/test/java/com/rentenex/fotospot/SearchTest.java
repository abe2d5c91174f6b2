/*
 * Tests the search tab, where the user types a key into the bar and submits it with Enter; a key
 * starting with # gives tag results. The helpers type a key, wait for a new adapter to show and,
 * for user searches, back out to the bar. The tests cover result counts and tag paging, an empty
 * key that shakes the bar, and the back button stepping from results to the bar and then out of
 * the app. They also cover the two error texts.
 */
package com.rentenex.fotospot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rentenex.fotospot.activities.MainActivity;
import com.rentenex.fotospot.main_fragments.SearchFragment;

import org.junit.Test;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTestBase {

    @Test
    public void searchFindsTagsAndUsersAndPagesTagResultsNearTheEnd() throws Exception {
        MainActivity main = startMain(TOKEN).get();
        Fragment search = open(main, 4);
        assertTrue(search instanceof SearchFragment);
        VerticalViewPager pager = (VerticalViewPager) search.getView().findViewById(R.id.fragment_search_vertical_pager);
        // Passing the previous adapter to each call makes results wait for a new one rather than
        // the last search's.
        PagerAdapter users = results(main, search, "@kiki", null);
        assertEquals(1, users.getCount());
        PagerAdapter named = results(main, search, "tomas", users);
        assertEquals(1, named.getCount());
        PagerAdapter tags = results(main, search, "#sunset", named);
        // The tag search answers 8 results; moving to index 2 sets off the next page, which adds
        // one.
        assertEquals(8, tags.getCount());
        pager.setCurrentItem(2, false);
        waitUntil(() -> tags.getCount() == 9);
    }

    @Test
    public void emptySearchShakesTheBarAndBackLeavesResultsThenTheApp() throws Exception {
        MainActivity main = startMain(TOKEN).get();
        Fragment search = open(main, 4);
        View bar = search.getView().findViewById(R.id.fragment_search_searchbar);
        EditText field = (EditText) search.getView().findViewById(R.id.searchbar_search_et);
        VerticalViewPager pager = (VerticalViewPager) search.getView().findViewById(R.id.fragment_search_vertical_pager);
        // An empty key only shakes the bar and swaps the hint.
        enter(field, "");
        // No request starts: a search shows the progress panel at once.
        assertNotNull(bar.getAnimation());
        assertEquals("Please provide a search key!", field.getHint().toString());
        assertEquals(View.GONE, search.getView().findViewById(R.id.fragment_search_progress_rl).getVisibility());
        results(main, search, "#sunset", null);
        // With results shown, the first back resets the pager to page 0 and keeps the results
        // visible.
        pager.setCurrentItem(3, false);
        main.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.VISIBLE, pager.getVisibility());
        // The second back hides the results and shows the search background.
        main.onBackPressed();
        assertEquals(View.GONE, pager.getVisibility());
        assertEquals(View.VISIBLE, search.getView().findViewById(R.id.fragment_search_container_background_ll).getVisibility());
        assertFalse(main.isFinishing());
        // Only the third back finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void failedSearchShowsTheErrorAfterItsColonOrTheConnectionMessageOffline() throws Exception {
        MainActivity main = startMain("bad-token").get();
        Fragment search = open(main, 4);
        EditText field = (EditText) search.getView().findViewById(R.id.searchbar_search_et);
        TextView loading = (TextView) search.getView().findViewById(R.id.fragment_search_loading_tv);
        enter(field, "@kiki");
        // Waits for a final text: one ending in ! that is not the loading text.
        waitUntil(() -> loading.getText().toString().endsWith("!") && !loading.getText().toString().startsWith("Loading"));
        // The expected text is the server's error message after its colon, with ! appended; trim
        // drops surrounding spaces.
        assertEquals("The access_token provided is invalid.!", loading.getText().toString().trim());
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        enter(field, "#sunset");
        waitUntil(() -> loading.getText().toString().equals("Please check your internet connection!"));
    }

    /** Types the key and presses Enter, as the user would. */
    private static void enter(EditText field, String key) {
        field.setText(key);
        // Both the down and the up event are sent, as a hardware key would send them.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** Searches from the bar, waits for the new results, then goes back to the bar if asked. */
    private static PagerAdapter results(MainActivity main, Fragment search, String key, PagerAdapter before) throws Exception {
        VerticalViewPager pager = (VerticalViewPager) search.getView().findViewById(R.id.fragment_search_vertical_pager);
        enter((EditText) search.getView().findViewById(R.id.searchbar_search_et), key);
        // Requires a visible pager with an adapter other than before, so a stale adapter is never
        // taken as the result.
        waitUntil(() -> pager.getAdapter() != null && pager.getAdapter() != before && pager.getVisibility() == View.VISIBLE);
        PagerAdapter found = pager.getAdapter();
        // User results are closed with back so the next search starts from the bar; tag results
        // stay shown for paging.
        if (!key.startsWith("#")) {
            main.onBackPressed();
            assertEquals(View.GONE, pager.getVisibility());
        }
        return found;
    }

}
