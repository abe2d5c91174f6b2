package com.rentenex.fotospot;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.rentenex.fotospot.activities.MainActivity;
import com.rentenex.fotospot.constants.Settings;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.URI;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import standin.InstagramServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the Instagram stand-in, started on loopback with the
 * sample data for each test class; the app's setting points at it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    protected static final String TOKEN = "1001.standin.f6c2a9e4b7d0";
    private static final File DATA = new File("stubs/data/instagram.json");
    protected static InstagramServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = InstagramServer.start(DATA);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtServer() {
        prefs().edit().putString(Settings.INSTAGRAM_URL, server.getBaseUrl()).commit();
    }

    /**
     * Lets the test's AsyncTasks and image loads deliver while its app is still up: whatever
     * reaches the main looper later runs in the next test's setup, before it has an app.
     */
    @After
    public void deliverLeftovers() throws Exception {
        deliverAll();
    }

    /** Repeats finishTasks until nothing new reaches the main looper within 250 ms. */
    protected static void deliverAll() throws Exception {
        do {
            finishTasks();
            Thread.sleep(250);
        } while (!shadowOf(getMainLooper()).isIdle());
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return app().getSharedPreferences("pref_name", Context.MODE_PRIVATE);
    }

    /** Signs in as the sample data's user; the drawer has already been shown once. */
    protected static ActivityController<MainActivity> startMain(String token) {
        prefs().edit().putString("access_token", token).putBoolean("menu_one_time", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** Taps the drawer's navigation row and returns the screen it puts in the container. */
    protected static Fragment open(MainActivity main, int row) {
        ListView list = (ListView) main.findViewById(R.id.activity_main_navigation_list);
        list.performItemClick(list.getChildAt(row), row, row);
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Puts a screen or row into the main container, as MainActivity does with its screens. */
    protected static Fragment host(MainActivity main, Fragment fragment) {
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
        idle();
        return fragment;
    }

    /** Rebuilds the fragment's view, as coming back from the back stack does. */
    protected static void rebuildView(MainActivity main, Fragment fragment) {
        main.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        idle();
    }

    /** Runs the step with the stand-in down, as with no connection, until its calls have failed. */
    protected static void offline(Runnable step) throws Exception {
        int port = URI.create(server.getBaseUrl()).getPort();
        server.stop();
        try {
            step.run();
            finishTasks();
        } finally {
            server = InstagramServer.start(DATA, port);
        }
    }

    /** Selecting the trigger page offline adds no pages; selecting it again online loads the next page. */
    protected static void nextPageAfterAFailedTry(IntConsumer select, IntSupplier count, int trigger) throws Exception {
        int before = count.getAsInt();
        offline(() -> select.accept(trigger));
        assertEquals(before, count.getAsInt());
        select.accept(trigger - 1);
        select.accept(trigger);
        waitUntil(() -> count.getAsInt() > before);
    }

    /** Lets the AsyncTasks started so far end and deliver: they run one at a time. */
    protected static void finishTasks() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitUntil(done::get);
        idle();
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds: AsyncTasks and Picasso work on real threads. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
