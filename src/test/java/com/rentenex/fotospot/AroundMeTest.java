/*
 * Checks the Around Me screen under AppTestBase. A helper plants a last-known GPS fix in the
 * shadow LocationManager, and the fragment is put in the main container. The tests then wait on
 * its vertical pager's adapter or on its loading text. One test covers a populated area and a
 * rebuilt view; the other covers no fix, an empty area and a refused token.
 */
package com.rentenex.fotospot;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.rentenex.fotospot.activities.MainActivity;
import com.rentenex.fotospot.main_fragments.AroundMeFragment;

import org.junit.Test;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class AroundMeTest extends AppTestBase {

    @Test
    public void aroundMeShowsTheMediaNearTheLastGpsFix() throws Exception {
        MainActivity main = startMain(TOKEN).get();
        // The fix is planted before the fragment is hosted, so it is already there when the screen
        // searches.
        fix(main, 38.7075, -9.1364);
        Fragment around = host(main, new AroundMeFragment());
        VerticalViewPager pager = (VerticalViewPager) around.getView().findViewById(R.id.fragment_around_me_vertical_pager);
        // The test polls because the pager gets its adapter only once the search result has been
        // delivered.
        waitUntil(() -> pager.getAdapter() != null);
        // The sample data holds nine items near these coordinates, one row each.
        assertEquals(9, pager.getAdapter().getCount());
        // A rebuilt view searches again and shows each item once.
        rebuildView(main, around);
        // The pager is looked up again because rebuilding inflates a new view, and the old
        // reference would keep the first adapter.
        VerticalViewPager rebuilt = (VerticalViewPager) around.getView().findViewById(R.id.fragment_around_me_vertical_pager);
        waitUntil(() -> rebuilt.getAdapter() != null);
        assertEquals(9, rebuilt.getAdapter().getCount());
    }

    @Test
    public void aroundMeExplainsAMissingFixAnEmptyAreaAndAFailedCall() throws Exception {
        MainActivity main = startMain(TOKEN).get();
        // No fix has been planted yet, so the screen reports that it cannot search.
        Fragment noFix = host(main, new AroundMeFragment());
        waitUntil(() -> text(noFix).equals("Failed to find people around you!"));
        // This is a fix at 0, 0, where the sample data has no media.
        fix(main, 0, 0);
        Fragment empty = host(main, new AroundMeFragment());
        waitUntil(() -> text(empty).equals("Failed to find people around you!"));
        // An empty result leaves the pager with no adapter at all, not an empty one.
        assertNull(((VerticalViewPager) empty.getView().findViewById(R.id.fragment_around_me_vertical_pager)).getAdapter());
        // A second activity, signed in with a token the server refuses, turns the search into a
        // failed call.
        MainActivity badToken = startMain("bad-token").get();
        fix(badToken, 38.7075, -9.1364);
        Fragment failed = host(badToken, new AroundMeFragment());
        waitUntil(() -> text(failed).equals("Error check your internet connection!"));
    }

    /**
     * Builds a GPS-provider Location stamped with the current time and registers it as the last
     * known GPS location.
     */
    private static void fix(MainActivity main, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * Reads the screen's loading and status text view.
     */
    private static String text(Fragment screen) {
        return ((TextView) screen.getView().findViewById(R.id.fragment_around_me_loading_tv)).getText().toString();
    }
}
