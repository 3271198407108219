/*
 * Robolectric tests that drive MainActivity through its lifecycle and check its toolbar, logo bar,
 * drawer list, retry screen, back handling, fullscreen video and web view behaviour. Background
 * AsyncTask work is held in a paused executor until start() runs it, and then the main looper is
 * idled so posted results reach the views. Connectivity is switched by swapping the active
 * NetworkInfo. The "MainActivity" preferences are seeded before start() to steer what the activity
 * shows, and read afterwards to check what it saved. Each view helper reads the activity field, so
 * start() must run first.
 */
package com.star.compact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Queues AsyncTask work instead of running it, so a test decides when background loading
     * happens by calling runAll.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private final ConnectivityManager connectivity = (ConnectivityManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Captured before any test goes offline, so setOnline(true) can restore this same connected
     * network.
     */
    private final NetworkInfo connected = connectivity.getActiveNetworkInfo();
    private final SharedPreferences preferences =
            RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void runBackgroundTasksOnDemand() {
        // Runs before each test, so every AsyncTask the activity starts lands in the paused
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void stopBackgroundTasks() {
        // Drops tasks that were never run, so none stay pending once the test ends.
        background.shutdownNow();
    }

    /** Starts MainActivity as the splash does, and lets its BackgroundTaskHandler finish. */
    private void start() {
        // setup() takes the activity through create, start, resume and visible before any
        // background task has run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs the queued background work first, and only then lets the main looper deliver its
        // results.
        background.runAll();
        idle();
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms, running every task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void setOnline(boolean online) {
        // A null active network is how the tests model being offline.
        shadowOf(connectivity).setActiveNetworkInfo(online ? connected : null);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private ShadowWebView webView() {
        return shadowOf((VideoEnabledWebView) view(R.id.web_view));
    }

    private LinearLayout bar() {
        // The logo row is the first child of entity_changer and holds one RelativeLayout per logo.
        return (LinearLayout) ((ViewGroup) view(R.id.entity_changer)).getChildAt(0);
    }

    private List<String> barLabels() {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < bar().getChildCount(); i++) {
            // Child 1 of each logo cell is its label, so the list keeps the order of the bar.
            labels.add(((TextView) ((RelativeLayout) bar().getChildAt(i)).getChildAt(1)).getText().toString());
        }
        return labels;
    }

    private View logo(int entityId) {
        // Each cell is tagged "entity_<id>" and its image has the entity id as its view id, so for
        // entity 3 the lookup is tag "entity_3", then view id 3.
        return bar().findViewWithTag("entity_" + entityId).findViewById(entityId);
    }

    private static int drawableOf(ImageView image) {
        // Gives the resource id the drawable was loaded from, so it can be compared with
        // R.drawable constants.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private CheckBox entityCheck(String name) {
        ExpandableListView list = (ExpandableListView) view(R.id.expandableListView);
        // Searches only the rows currently laid out, so the group must be expanded and the looper
        // idled first; returns null when no row matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = (CheckBox) list.getChildAt(i).findViewById(R.id.entity_check);
            if (box != null && box.getText().toString().equals(name)) {
                return box;
            }
        }
        return null;
    }

    @Test
    public void opens_withToolbarToggleConfiguredWebViewAndLastPage() {
        start();
        // A weak reference lets the test check that the destroyed activity can be collected,
        // meaning nothing still holds it strongly.
        WeakReference<MainActivity> closed = new WeakReference<>(activity);
        controller.pause().stop().destroy();
        controller = null;
        activity = null;
        System.gc();
        assertNull(closed.get());

        // With no saved page the second start loads nothing and keeps the loader hidden.
        start();
        Toolbar toolbar = (Toolbar) view(R.id.toolbar);
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(toolbar.getNavigationIcon());
        assertNotNull(toolbar.getMenu().findItem(R.id.action_toggle_account_list));
        VideoEnabledWebView web = (VideoEnabledWebView) view(R.id.web_view);
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getJavaScriptCanOpenWindowsAutomatically());
        assertFalse(web.getSettings().getUserAgentString().contains("Version/4.0 "));
        assertEquals(R.anim.bottom_up, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.center_up, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
        assertNull(webView().getLastLoadedUrl());
        assertEquals(View.GONE, view(R.id.loader).getVisibility());

        // commit() writes synchronously, so the next start reads the saved page and loads it with
        // the loader showing.
        preferences.edit().putString("LAST_VISITED_PAGE", "https://github.com/").commit();
        start();
        assertEquals("https://github.com/", webView().getLastLoadedUrl());
        assertEquals(View.VISIBLE, view(R.id.loader).getVisibility());
    }

    @Test
    public void logoBar_showsSavedOrElseEnabledEntitiesInFileOrderAndSavesTheirFlags() {
        // Entity 1 is saved off and entity 3 on; entities 2 and 4 have no flag, so their enabled
        // flags are written as true, and entity 5 stays unwritten.
        preferences.edit().putBoolean("1", false).putBoolean("3", true).commit();
        start();
        // The expected labels show entity 1 left out and entity 3 included, in the entity file's
        // order.
        assertEquals(Arrays.asList("YouTube", "Stack Overflow", "GitHub"), barLabels());
        assertEquals(R.drawable.stack_overflow, drawableOf((ImageView) logo(3)));
        assertTrue(preferences.getBoolean("2", false));
        assertTrue(preferences.getBoolean("4", false));
        assertFalse(preferences.contains("5"));
    }

    @Test
    public void tapLogo_loadsItsPageOnlineAndShowsRetryOffline() {
        start();
        logo(4).performClick();
        // A tap both remembers the page and loads it.
        assertEquals("https://github.com/", preferences.getString("LAST_VISITED_PAGE", null));
        assertEquals("https://github.com/", webView().getLastLoadedUrl());
        assertEquals(View.VISIBLE, view(R.id.loader).getVisibility());

        setOnline(false);
        // Offline, the tap loads nothing new, so the last URL is still entity 4's page, and the
        // web view and bar give way to the retry screen.
        logo(1).performClick();
        assertEquals("https://github.com/", webView().getLastLoadedUrl());
        assertEquals(View.GONE, view(R.id.web_view).getVisibility());
        assertEquals(View.GONE, view(R.id.entity_changer).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.no_connection_main).getVisibility());
    }

    @Test
    public void drawerList_groupsByCategoryChecksBySavedFlagAndTurnsArrows() {
        start();
        ExpandableListView list = (ExpandableListView) view(R.id.expandableListView);
        // Three category groups; index 2 is the third, "Developers".
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Developers", list.getExpandableListAdapter().getGroup(2));
        // Child 1 of a group row is its arrow image.
        ImageView arrow = (ImageView) ((RelativeLayout) list.getChildAt(2)).getChildAt(1);
        assertEquals("Developers", ((TextView) list.getChildAt(2).findViewById(R.id.listTitle)).getText());

        list.expandGroup(2);
        assertEquals(R.drawable.arrow_up, drawableOf(arrow));
        // Lets the expanded children be laid out so entityCheck can find them.
        idle();
        // Entity 4 was saved as enabled on first start, so its box is checked; entity 3 has no
        // saved flag and stays unchecked.
        assertTrue(entityCheck("GitHub").isChecked());
        assertFalse(entityCheck("Stack Overflow").isChecked());

        list.collapseGroup(2);
        assertEquals(R.drawable.arrow_down, drawableOf(arrow));
    }

    @Test
    public void checkAndUncheck_saveTheFlagAndAddOrRemoveTheLogo() {
        start();
        ((ExpandableListView) view(R.id.expandableListView)).expandGroup(2);
        idle();
        CheckBox box = entityCheck("Stack Overflow");

        // Checking saves flag "3" and appends its logo as the bar's last cell, whose tap then
        // loads that entity's page.
        box.performClick();
        assertTrue(preferences.getBoolean("3", false));
        assertEquals("entity_3", bar().getChildAt(bar().getChildCount() - 1).getTag());
        logo(3).performClick();
        assertEquals("https://stackoverflow.com/", webView().getLastLoadedUrl());

        // Unchecking saves the flag as false and removes the cell tagged "entity_3".
        box.performClick();
        assertFalse(preferences.getBoolean("3", true));
        assertNull(bar().findViewWithTag("entity_3"));
    }

    @Test
    public void clearCookies_removesAllToastsAndReloads() {
        start();
        CookieManager.getInstance().setCookie("https://github.com/", "session=1");
        view(R.id.clearCookies).performClick();
        // Every cookie is cleared, followed by a toast and exactly one reload.
        assertNull(CookieManager.getInstance().getCookie("https://github.com/"));
        assertEquals(activity.getString(R.string.cookies_removed_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(1, webView().getReloadInvocations());
    }

    @Test
    public void retry_keepsRetryScreenOfflineAndRestoresThePageOnline() {
        start();
        // Set by hand so the test can show that retrying offline hides the loader.
        view(R.id.loader).setVisibility(View.VISIBLE);
        setOnline(false);
        view(R.id.retry).performClick();
        // Offline, retry keeps the no-connection screen, with the loader and web view gone.
        assertEquals(View.VISIBLE, view(R.id.no_connection_main).getVisibility());
        assertEquals(View.GONE, view(R.id.loader).getVisibility());
        assertEquals(View.GONE, view(R.id.web_view).getVisibility());

        setOnline(true);
        view(R.id.retry).performClick();
        // Online, retry hides the no-connection screen and brings back the web view and the bar.
        assertEquals(View.GONE, view(R.id.no_connection_main).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.web_view).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.entity_changer).getVisibility());
    }

    @Test
    public void menuToggle_hidesAndShowsTheBarOnlineOnly() {
        start();
        MenuItem toggle = ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.action_toggle_account_list);
        // The first selection hides the bar and turns the icon white; the second shows it and
        // turns it dark.
        activity.onOptionsItemSelected(toggle);
        assertEquals(View.GONE, view(R.id.entity_changer).getVisibility());
        assertEquals(R.drawable.logo_flash_white, shadowOf(toggle.getIcon()).getCreatedFromResId());
        activity.onOptionsItemSelected(toggle);
        assertEquals(View.VISIBLE, view(R.id.entity_changer).getVisibility());
        assertEquals(R.drawable.logo_flash_dark, shadowOf(toggle.getIcon()).getCreatedFromResId());

        setOnline(false);
        // Offline, retry shows the no-connection screen, so the toggle then leaves the bar hidden
        // and the icon unchanged.
        view(R.id.retry).performClick();
        activity.onOptionsItemSelected(toggle);
        assertEquals(View.GONE, view(R.id.entity_changer).getVisibility());
        assertEquals(R.drawable.logo_flash_dark, shadowOf(toggle.getIcon()).getCreatedFromResId());
    }

    @Test
    public void back_closesDrawerThenLeavesVideoThenGoesBackThenExitsOnSecondPress() {
        start();
        DrawerLayout drawer = (DrawerLayout) view(R.id.drawer_layout);
        // false opens the drawer without animation.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // Nothing draws here, so the closing slide is stepped by hand once its time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        final boolean[] hidden = {false};
        // Enters fullscreen through the chrome client the activity installed, with a callback that
        // records being hidden.
        webView().getWebChromeClient().onShowCustomView(new View(activity), new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[0] = true;
            }
        });
        // Back consumes the press by leaving fullscreen: the callback fires, the page layout and
        // action bar return, and no exit toast appears.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, view(R.id.nonVideoLayout).getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertNull(ShadowToast.getLatestToast());

        // While the web view can go back, back calls goBack once instead of leaving.
        webView().setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, webView().getGoBackInvocations());
        webView().setCanGoBack(false);

        // At the root the first press only shows the exit toast.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_msg), ShadowToast.getTextOfLatestToast());
        // After a 3 s gap the next press counts as a first press again: a second toast and no
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        // A press soon after the toast finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullscreenVideo_showsInVideoLayoutAndIsUndoneWhenHidden() {
        start();
        WebChromeClient chrome = webView().getWebChromeClient();
        // The loading view handed to the chrome client is the layout's ProgressBar.
        assertTrue(chrome.getVideoLoadingProgressView() instanceof ProgressBar);
        View video = new View(activity);
        chrome.onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
            }
        });
        ViewGroup videoLayout = (ViewGroup) view(R.id.videoLayout);
        assertSame(videoLayout, video.getParent());
        assertEquals(View.VISIBLE, videoLayout.getVisibility());
        assertEquals(View.GONE, view(R.id.nonVideoLayout).getVisibility());
        assertFalse(activity.getSupportActionBar().isShowing());
        // Mask of the two window flags fullscreen must set together; the AND keeps only these
        // bits.
        int fullscreen = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(fullscreen, activity.getWindow().getAttributes().flags & fullscreen);
        // Fullscreen hides the action bar and locks to sensor landscape; hiding undoes each step,
        // clearing both flags and allowing any user orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(View.GONE, videoLayout.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.nonVideoLayout).getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(0, activity.getWindow().getAttributes().flags & fullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, activity.getRequestedOrientation());
    }

    @Test
    public void browsing_keepsLinksInsideShowsLoaderClearsHistoryAfterLogoAndPausesForYoutube() {
        start();
        VideoEnabledWebView web = (VideoEnabledWebView) view(R.id.web_view);
        WebViewClient client = webView().getWebViewClient();
        // Links are loaded in this same web view, with the loader shown until onPageFinished hides
        // it.
        client.shouldOverrideUrlLoading(web, "https://github.com/about");
        assertEquals("https://github.com/about", webView().getLastLoadedUrl());
        assertEquals(View.VISIBLE, view(R.id.loader).getVisibility());
        client.onPageFinished(web, "https://github.com/about");
        assertEquals(View.GONE, view(R.id.loader).getVisibility());
        webView().pushEntryToHistory("https://github.com/about");
        // Finishing an ordinary page keeps its history entry, so one item remains.
        client.onPageFinished(web, "https://github.com/about");
        assertEquals(1, web.copyBackForwardList().getSize());

        // After a logo tap the next finished page clears the history, leaving zero entries.
        logo(1).performClick();
        client.onPageFinished(web, "https://en.m.wikipedia.org/");
        assertEquals(0, web.copyBackForwardList().getSize());

        // Pausing before any video resource has loaded leaves the web view running.
        controller.pause();
        assertFalse(webView().wasOnPauseCalled());
        controller.resume();
        assertTrue(webView().wasOnResumeCalled());
        // Once a resource from the video site's embed path loads, pausing the activity also pauses
        // the web view.
        client.onLoadResource(web, "https://www.youtube.com/embed/x");
        controller.pause();
        assertTrue(webView().wasOnPauseCalled());
    }

    @Test
    public void drawerSlide_paintsTheAppNameWithTheGradient() {
        start();
        TextView appName = (TextView) view(R.id.app_name);
        // No shader before the drawer moves; opening it sets the gradient shader on the app name's
        // paint.
        assertNull(appName.getPaint().getShader());
        ((DrawerLayout) view(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        assertNotNull(appName.getPaint().getShader());
    }
}
