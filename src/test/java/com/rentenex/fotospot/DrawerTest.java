/*
 * Drives MainActivity's navigation drawer as a user would, then checks the screen in the
 * container, the preferences, the shared Settings object, dialogs and started intents. start()
 * caches the drawer and its two lists. settle() advances the clock while drawing frames, so slide
 * animations finish. tap() opens the drawer and clicks a menu row, and setting() first taps the
 * Settings row, then a row of the settings list. Started activities are read from the shadow
 * activity, and page transformers are read through reflection.
 */
package com.rentenex.fotospot;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rentenex.fotospot.activities.MainActivity;
import com.rentenex.fotospot.constants.Settings;
import com.rentenex.fotospot.login.LoginActivity;
import com.rentenex.fotospot.main_fragments.FeedFragment;
import com.rentenex.fotospot.main_fragments.PopularFragment;
import com.rentenex.fotospot.main_fragments.ProfileFragment;
import com.rentenex.fotospot.main_fragments.SearchFragment;
import com.rentenex.fotospot.pager_transformers.DefaultTrans;
import com.rentenex.fotospot.pager_transformers.FlipTrans;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends AppTestBase {
    private MainActivity main;
    private DrawerLayout drawer;
    private ListView nav, settings;

    /**
     * Signs in with TOKEN and with the drawer-shown flag already set, so the drawer starts closed.
     */
    private void start() {
        main = startMain(TOKEN).get();
        drawer = main.findViewById(R.id.activity_main_drawer_layout);
        nav = main.findViewById(R.id.activity_main_navigation_list);
        settings = main.findViewById(R.id.activity_main_navigation_settings_list);
    }

    /** Draws frames as the clock moves on, so the drawer slides and the lists redraw. */
    private void settle() {
        // Forty steps of 20 ms give 800 ms of looper time, each followed by a draw into a bitmap
        // the size of the window.
        View root = main.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            root.draw(canvas);
        }
    }

    private boolean open() {
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    /**
     * The row index doubles as the child index, which holds only while the list shows its first
     * row at the top.
     */
    private void click(ListView list, int row) {
        list.performItemClick(list.getChildAt(row), row, row);
        settle();
    }

    /** Opens the drawer and taps a row of its menu. */
    private void tap(int row) {
        // The assertion makes a failed open show up here rather than as a wrong click later.
        drawer.openDrawer(GravityCompat.START);
        settle();
        assertTrue(open());
        click(nav, row);
    }

    /**
     * Row 5 of the menu is Settings. The latest dialog is returned whether or not this tap opened
     * one, so callers use it only for rows that show a dialog.
     */
    private AlertDialog setting(int row) {
        tap(5);
        click(settings, row);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private Fragment page() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Each call consumes one started intent and returns null once none are left.
     */
    private Intent started() {
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Reads the pager's private transformer field. getDeclaredField searches only the runtime
     * class, so the pager's own class must declare mPageTransformer.
     */
    private static Object transformer(Object pager) throws Exception {
        Field field = pager.getClass().getDeclaredField("mPageTransformer");
        field.setAccessible(true);
        return field.get(pager);
    }

    /**
     * A depth-first walk that collects every ViewPager under the view, the view itself included.
     */
    private static void pagers(View view, List<ViewPager> found) {
        if (view instanceof ViewPager) found.add((ViewPager) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) pagers(((ViewGroup) view).getChildAt(i), found);
    }

    /**
     * Sets only the token, not the drawer-shown flag that startMain sets. The first activity finds
     * no flag, opens the drawer and stores the flag; the second, built on the same preferences,
     * finds it and stays closed.
     */
    @Test
    public void drawerOpensByItselfOnTheFirstLaunchOnly() {
        prefs().edit().putString("access_token", TOKEN).commit();
        for (boolean first : new boolean[]{true, false}) {
            drawer = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.activity_main_drawer_layout);
            assertEquals(first, open());
            assertTrue(prefs().getBoolean("menu_one_time", false));
        }
    }

    @Test
    public void drawerSwitchesRefreshesAndHandlesBack() {
        start();
        assertTrue(page() instanceof FeedFragment);
        // Indexed by menu row: rows 1 to 4 each open one screen, and row 0 has no screen of its
        // own.
        Class<?>[] pages = {null, FeedFragment.class, ProfileFragment.class, PopularFragment.class, SearchFragment.class};
        // The order makes each tap move to a screen different from the one shown: profile,
        // popular, feed, then search.
        for (int row : new int[]{2, 3, 1, 4}) {
            tap(row);
            assertEquals(pages[row], page().getClass());
            assertFalse(open());
        }
        Fragment search = page();
        // Tapping the row of the screen already shown keeps the same instance.
        tap(4);
        assertSame(search, page());
        assertFalse(open());
        // Row 0 replaces the current screen with a fresh instance of the same class and closes the
        // drawer.
        tap(0);
        assertTrue(page() instanceof SearchFragment);
        assertNotSame(search, page());
        assertFalse(open());
        // The Settings row slides the settings list in; closing the drawer brings the menu back.
        tap(5);
        assertTrue(open());
        // The menu list is hidden and the settings list sits at rest in its place.
        assertEquals(View.GONE, nav.getVisibility());
        assertEquals(0f, settings.getTranslationX(), 0);
        // With the drawer open, back first closes it and restores the menu.
        main.onBackPressed();
        settle();
        assertFalse(open());
        assertEquals(View.VISIBLE, nav.getVisibility());
        assertEquals(0f, nav.getTranslationX(), 0);
        // The settings list is parked far off screen at -10000.
        assertEquals(-10000f, settings.getTranslationX(), 0);
        assertFalse(main.isFinishing());
        // With the drawer closed, back is the page's own: the search page leaves the app.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void blurVibrationAndZoomToggleTheirLabelsAndAreKept() {
        start();
        String[] names = {null, "Blur", "Vibration", "Zoom"};
        String[] keys = {null, MainActivity.BLUR, MainActivity.VIBRATION, MainActivity.ZOOM};
        // Rows 1 to 3 are Blur, Vibration and Zoom. Each starts on, so the first tap stores false
        // and the second stores true.
        for (int row = 1; row <= 3; row++) {
            for (boolean now : new boolean[]{false, true}) {
                setting(row);
                assertFalse(open());
                TextView label = settings.getChildAt(row).findViewById(R.id.navigation_drawer_item_tv);
                // The label names the next action: Disable while the option is on, Enable while it
                // is off.
                assertEquals((now ? "Disable " : "Enable ") + names[row], label.getText().toString());
                // The default is the opposite of the expected value, so the check fails if the key
                // was never written.
                assertEquals(now, prefs().getBoolean(keys[row], !now));
                // The running app's Settings must match the stored value as well.
                Settings kept = MainApplication.getInstance().getSettings();
                assertEquals(now, row == 1 ? kept.isBlur() : row == 2 ? kept.isVibration() : kept.isZoom());
            }
        }
    }

    @Test
    public void scrollEffectPickIsKeptAndAppliedToThePagersOnScreen() throws Exception {
        start();
        View feed = page().getView();
        View vertical = feed.findViewById(R.id.fragment_feed_vertical_pager);
        List<ViewPager> rows = new ArrayList<>();
        // Waits until the horizontal rows have loaded and the first one has a transformer, so
        // there are row pagers to check.
        waitUntil(() -> {
            rows.clear();
            pagers(feed, rows);
            return !rows.isEmpty() && transformer(rows.get(0)) != null;
        });
        // Index 2, the untouched default, maps to DefaultTrans on the vertical pager.
        assertTrue(transformer(vertical) instanceof DefaultTrans);
        AlertDialog dialog = setting(0);
        ListView effects = dialog.getListView();
        // There is one row per effect name, and row 2 is checked.
        assertEquals(14, effects.getCount());
        assertEquals(2, effects.getCheckedItemPosition());
        // Row 5 is Flip.
        effects.performItemClick(effects.getChildAt(5), 5, 5);
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(5, prefs().getInt(MainActivity.TRANS, -1));
        assertEquals(5, MainApplication.getInstance().getSettings().getTransitionEffect());
        assertTrue(transformer(vertical) instanceof FlipTrans);
        // The rows were collected before the pick, so the same live pagers must have been updated
        // in place.
        for (ViewPager row : rows) assertTrue(transformer(row) instanceof FlipTrans);
        // Reopening the dialog checks the newly stored index.
        assertEquals(5, setting(0).getListView().getCheckedItemPosition());
    }

    @Test
    public void sendFeedbackOffersTheEmailApps() {
        start();
        // Settings row 4 starts a chooser wrapping an email SENDTO intent and closes the drawer.
        setting(4);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("feedback@mail.example", email.getData().getSchemeSpecificPart());
        assertEquals("Send Feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertFalse(open());
    }

    @Test
    public void aboutOpensEachPageAndCloses() {
        start();
        // The first four links come from icons in the dialog, and the rest come from the licence
        // rows, in order.
        int[] icons = {R.id.dialog_about_facebook_iv, R.id.dialog_about_twitter_iv, R.id.dialog_about_google_iv,
                R.id.dialog_about_designer_google_iv};
        String[] urls = {"https://www.facebook.com/example.developer", "https://twitter.com/exampledeveloper",
                "https://plus.google.com/+ExampleDeveloper/posts", "https://plus.google.com/+ExampleDesigner",
                "https://developer.android.com/tools/support-library/features.html",
                "https://github.com/sachin-handiekar/jInstagram", "http://square.github.io/picasso/",
                "https://github.com/castorflex/VerticalViewPager", "https://github.com/ToxicBakery/ViewPagerTransforms",
                "http://www.ocpsoft.org/prettytime", "https://github.com/Pkmmte/CircularImageView"};
        for (int i = 0; i < urls.length; i++) {
            // Each link tap starts a VIEW intent and closes the dialog, so the dialog is reopened
            // for every link.
            Dialog about = setting(5);
            ViewGroup licences = about.findViewById(R.id.dialog_about_licences_ll);
            (i < 4 ? about.findViewById(icons[i]) : licences.getChildAt(i - 4)).performClick();
            idle();
            Intent view = started();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(urls[i], view.getDataString());
            assertFalse(about.isShowing());
        }
        AlertDialog about = setting(5);
        // The negative button closes the dialog without starting anything.
        about.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(about.isShowing());
        assertNull(started());
    }

    @Test
    public void logoutAsksThenClearsTheDataAndReturnsToOnboarding() throws Exception {
        start();
        // A file in the app's files folder shows that logout clears stored files as well as
        // preferences.
        File saved = new File(main.getFilesDir(), "saved");
        assertTrue(saved.createNewFile());
        // Row 6 is logout; No closes the dialog and keeps the token.
        setting(6).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(TOKEN, prefs().getString("access_token", ""));
        // Yes leaves the preferences empty, removes the file, starts LoginActivity and finishes
        // the main screen.
        setting(6).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs().getAll().isEmpty());
        assertFalse(saved.exists());
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
