/*
 * Launches the web view activity under Robolectric with a url extra, then checks that its web view
 * loaded exactly that address with JavaScript enabled, and that clicking the button view finishes
 * the activity.
 */
package com.rentenex.fotospot;

import android.content.Intent;
import android.webkit.WebView;

import com.rentenex.fotospot.activities.WebViewInstagramActivty;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebViewActivityTest extends AppTestBase {

    @Test
    public void loadsTheGivenAddressAndTheButtonClosesIt() {
        Intent intent = new Intent(app(), WebViewInstagramActivty.class).putExtra("url", "https://instagram.com/sol.rivera");
        WebViewInstagramActivty web = Robolectric.buildActivity(WebViewInstagramActivty.class, intent).setup().get();
        WebView view = (WebView) web.findViewById(R.id.activty_web_instagram_webview);
        assertEquals("https://instagram.com/sol.rivera", shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        // Checked before the click, so the finishing state seen afterwards can only come from the
        // button.
        assertFalse(web.isFinishing());
        web.findViewById(R.id.activty_web_instagram_fabbtn).performClick();
        assertTrue(web.isFinishing());
    }
}
