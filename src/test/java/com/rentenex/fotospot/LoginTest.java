/*
 * Walks the login activity's onboarding pager to its sign-in page and tests the sign-in web page's
 * client. Each test opens the activity, finds views by id and moves the pager with clicks,
 * synthetic touches and local broadcasts that report the sign-in result. The sign-in tests fetch
 * the authorize redirect from the test server without following it and pass it to the web view
 * client. The client then either trades the code for a token stored in preferences or shows an
 * error toast.
 */
package com.rentenex.fotospot;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rentenex.fotospot.activities.MainActivity;
import com.rentenex.fotospot.login.LoginActivity;
import com.rentenex.fotospot.login.LoginViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {
    private static final String ERROR = "Error please restart the app.";
    private LoginActivity login;
    private LoginViewPager pager;

    private void open() {
        // setup() runs the activity through create, start and resume; the idle afterwards lets
        // posted work finish before the pager is looked up.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        pager = (LoginViewPager) login.findViewById(R.id.activity_login2_pager);
    }

    private WebView signInPage() {
        open();
        // Skip jumps straight to the sign-in page, position 6, which holds the web view.
        view(R.id.activity_login2_skip_btn).performClick();
        idle();
        return (WebView) view(R.id.login_webview);
    }

    private View view(int id) {
        return login.findViewById(id);
    }

    private int background() {
        return ((ColorDrawable) view(R.id.activity_login_parent_ll).getBackground()).getColor();
    }

    /**
     * The non-short-circuit | makes sure the touch handler also receives the down event. The
     * result is true if the pager accepts either call, meaning it can be swiped.
     */
    private boolean swipes() {
        long t = SystemClock.uptimeMillis();
        return pager.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0))
                | pager.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    private void broadcast(String message) {
        // The activity receives this action with a "message" extra; the tests send "Success" and
        // "Failure".
        LocalBroadcastManager.getInstance(login).sendBroadcast(new Intent("LoginBroadcast").putExtra("message", message));
        idle();
    }

    /** Sends the authorize request as the browser would and returns where it redirects. */
    private static String redirect(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Redirects are not followed, so the Location header of the server's reply can be read;
        // reading a header is what sends the request.
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        return location;
    }

    /** The pixel at the centre of an onboarding page, where its picture stands. */
    private int pageCentre(int position) {
        View page = login.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.activity_login2_pager + ":" + position).getView();
        Bitmap shot = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(shot));
        return shot.getPixel(page.getWidth() / 2, page.getHeight() / 2);
    }

    @Test
    public void onboardingWalksThePagesAndLocksTheSignInPage() throws Exception {
        open();
        // The pager has eight pages: the sign-in page at position 6 and the last page at 7.
        assertEquals(8, pager.getAdapter().getCount());
        int main = background();
        view(R.id.activity_login2_next_iv).performClick();
        assertEquals(1, pager.getCurrentItem());
        // Fresco loads page 1's picture on its own threads and fades it in on the looper's clock.
        waitUntil(() -> {
            // The page is drawn before and after advancing the clock 100 ms, and the loop ends
            // once the centre pixel no longer equals 0xFF1565C0.
            pageCentre(1);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return pageCentre(1) != 0xFF1565C0;
        });
        // Another 400 ms lets the fade finish, so the exact colour can be compared.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(0xFFFFF59D, pageCentre(1)); // the yellow picture over the blue page
        assertTrue(swipes());
        view(R.id.activity_login2_skip_btn).performClick();
        idle();
        // On the sign-in page the background changes, next is disabled, skip is hidden and the
        // pager cannot be swiped, so only a broadcast moves it on.
        assertEquals(6, pager.getCurrentItem());
        assertTrue(main != background());
        assertFalse(view(R.id.activity_login2_next_iv).isEnabled());
        assertEquals(View.GONE, view(R.id.activity_login2_skip_btn).getVisibility());
        assertFalse(swipes());
        // A failure leaves the pager where it is. Success moves it to the last page and restores
        // the first background.
        broadcast("Failure");
        assertEquals(6, pager.getCurrentItem());
        broadcast("Success");
        assertEquals(7, pager.getCurrentItem());
        assertEquals(main, background());
        assertFalse(swipes());
        assertEquals(View.GONE, view(R.id.activity_login2_next_iv).getVisibility());
        View finish = view(R.id.activity_login2_finish_btn);
        assertEquals(View.VISIBLE, finish.getVisibility());
        // Finish starts the main activity and finishes the login activity.
        finish.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void signInTradesTheRedirectedCodeForAToken() throws Exception {
        WebView web = signInPage();
        String address = shadowOf(web).getLastLoadedUrl();
        assertTrue(address.startsWith(server.getBaseUrl() + "/oauth/authorize/"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Once the page has loaded, the web view is shown in place of the loading frame.
        client.onPageFinished(web, address);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, view(R.id.login_fragment_instagram_loading_fl).getVisibility());
        // The server's login page loads inside the web view, but the redirect carrying the code is
        // intercepted. The exchange completes later, hence the wait for both the stored token and
        // the move to position 7.
        assertFalse(client.shouldOverrideUrlLoading(web, server.getBaseUrl() + "/accounts/login/"));
        assertTrue(client.shouldOverrideUrlLoading(web, redirect(address)));
        waitUntil(() -> TOKEN.equals(prefs().getString("access_token", null)) && pager.getCurrentItem() == 7);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInRejectsAWrongStateARefusedCodeAndShowsRetryOnLoadError() throws Exception {
        WebView web = signInPage();
        WebViewClient client = shadowOf(web).getWebViewClient();
        String address = shadowOf(web).getLastLoadedUrl();
        String state = Uri.parse(address).getQueryParameter("state");
        String location = redirect(address);
        // A redirect that was not started from this page is refused before the code is traded.
        assertTrue(client.shouldOverrideUrlLoading(web, location.replace("state=" + state, "state=other")));
        // A redirect without any state is refused the same way. Both refusals show the error toast
        // immediately, making two.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://redirect.example/?code=abc"));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(ERROR, ShadowToast.getTextOfLatestToast());
        // A code the server never issued is refused by the server.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://redirect.example/?code=unknown&state=" + state));
        waitUntil(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(ERROR, ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("access_token", null));
        assertEquals(6, pager.getCurrentItem());
        // A page that fails to load offers retry, which reloads it.
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", address);
        View retry = view(R.id.login_fragment_instagram_error_refresh_btn);
        assertEquals(View.VISIBLE, view(R.id.login_fragment_instagram_error_fl).getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        // Retry reloads the web view once and swaps the error frame for the loading frame.
        retry.performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(View.GONE, view(R.id.login_fragment_instagram_error_fl).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.login_fragment_instagram_loading_fl).getVisibility());
    }
}
