/*
 * Checks that the application starts with its settings and leak watcher. It also checks that the
 * launcher activity, with no token saved, forwards to login and finishes.
 */
package com.rentenex.fotospot;

import android.content.Intent;

import com.rentenex.fotospot.activities.MainActivity;
import com.rentenex.fotospot.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    @Test
    public void launcherSendsAUserWithoutTokenToLogin() {
        MainApplication application = MainApplication.getInstance();
        assertNotNull(application.getSettings());
        assertNotNull(MainApplication.getRefWatcher(application));
        // setup() runs the activity through create, start and resume, which is where the redirect
        // to login is made.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.get().isFinishing());
    }
}
