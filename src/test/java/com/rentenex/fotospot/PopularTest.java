package com.rentenex.fotospot;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.rentenex.fotospot.constants.Settings;
import com.rentenex.fotospot.main_fragments.PopularFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PopularTest extends AppTestBase {

    @Test
    public void popularShowsPopularMediaAndARefetchAddsOnlyWhatWasNotShown() throws Exception {
        // The stand-in always answers the same 28 visible items; a relay trims the first answer
        // to the top 20, so the refetch brings 8 new items and 20 repeats.
        HttpServer relay = firstPopularTrimmedTo(20);
        try {
            // commit() writes synchronously, so the relay address is stored before startMain
            // builds the activity that reads it.
            prefs().edit().putString(Settings.INSTAGRAM_URL, "http://127.0.0.1:" + relay.getAddress().getPort()).commit();
            // Position 3 is expected to hold the popular fragment, as the next assertion checks.
            Fragment popular = open(startMain(TOKEN).get(), 3);
            assertTrue(popular instanceof PopularFragment);
            VerticalViewPager pager = (VerticalViewPager) popular.getView().findViewById(R.id.fragment_popular_vertical_pager);
            waitUntil(() -> pager.getAdapter() != null);
            assertEquals(20, pager.getAdapter().getCount());
            // Jumping to index 14 of the 20 pages is what sets off the refetch in this test.
            pager.setCurrentItem(14, false);
            // Waits for any change rather than for 28, so a wrong count fails on the assertion
            // below instead of timing out.
            waitUntil(() -> pager.getAdapter().getCount() != 20);
            // The 20 shown plus the 8 new of the 28 answered; the 20 repeats add nothing.
            assertEquals(28, pager.getAdapter().getCount());
        } finally {
            // The relay is stopped even when an assertion fails.
            relay.stop(0);
        }
    }

    @Test
    public void popularShowsTheConnectionErrorWhenTheCallFails() throws Exception {
        Fragment popular = open(startMain("bad-token").get(), 3);
        TextView loading = (TextView) popular.getView().findViewById(R.id.fragment_popular_loading_tv);
        waitUntil(() -> loading.getText().toString().equals("Error check your internet connection!"));
    }

    /** Passes every call on to the stand-in, asking only the first popular call for `count` items. */
    private static HttpServer firstPopularTrimmedTo(int count) throws Exception {
        AtomicInteger popularCalls = new AtomicInteger();
        // Port 0 lets the system pick a free port, which the test reads back through getAddress().
        HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        relay.createContext("/", ex -> {
            String path = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery();
            // getAndIncrement gives the extra count parameter to the first popular call only;
            // later calls pass through unchanged.
            if (path.equals("/v1/media/popular") && popularCalls.getAndIncrement() == 0) query += "&count=" + count;
            HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path + "?" + query).openConnection();
            int status = c.getResponseCode();
            // For statuses of 400 or more, HttpURLConnection throws from getInputStream, so the
            // error body is read instead and relayed with the same status.
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                byte[] body = in.readAllBytes();
                ex.sendResponseHeaders(status, body.length);
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        relay.start();
        return relay;
    }

}
