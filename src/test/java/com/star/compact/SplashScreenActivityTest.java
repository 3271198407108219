/*
 * Robolectric tests of the splash screen's hand-off to MainActivity. Online, the splash must start
 * MainActivity once, about 1500 ms after setup, and then finish, even if it is recreated in
 * between. Offline, retry must keep the no-connection screen until a network is present again, and
 * then follow the normal delayed hand-off. Connectivity is switched through the shadow
 * ConnectivityManager.
 */
package com.star.compact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    /**
     * Shadow used to set the active network to null or back to a connected one.
     */
    private final ShadowConnectivityManager network = shadowOf((ConnectivityManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));

    /**
     * The splash hands on to MainActivity 1500 ms after it finds a network, and finishes. Starting
     * the activity itself takes some tens of milliseconds of the looper's clock.
     */
    private static void assertStartsMainAfterDelay(SplashScreenActivity splash) {
        ShadowActivity shadow = shadowOf(splash);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_screen).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.no_connection_splash).getVisibility());
        // At 1400 ms nothing has started; another 100 ms passes the 1500 ms mark and MainActivity
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadow.getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void online_startsMainActivityOnceEvenWhenRotated() {
        assertStartsMainAfterDelay(Robolectric.setupActivity(SplashScreenActivity.class));

        // recreate() stands in for a rotation while the delay is still running.
        ActivityController<SplashScreenActivity> rotated =
                Robolectric.buildActivity(SplashScreenActivity.class).setup().recreate();
        // Two seconds is past the delay, so the hand-off has happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(),
                shadowOf(rotated.get()).getNextStartedActivity().getComponent().getClassName());
        // A second poll is empty, showing the start happened only once.
        assertNull(shadowOf(rotated.get()).getNextStartedActivity());
    }

    @Test
    public void offline_showsRetryUntilTheNetworkIsBack() {
        // Kept before going offline so the same connected network can be restored.
        NetworkInfo connected = ((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        View retry = splash.findViewById(R.id.retry_splash);

        // Offline, retry hides the splash and shows the no-connection screen, and nothing starts
        // even after 5 s.
        retry.performClick();
        assertEquals(View.GONE, splash.findViewById(R.id.splash_screen).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.no_connection_splash).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(splash).getNextStartedActivity());

        network.setActiveNetworkInfo(connected);
        // With the network back, retry restores the splash and the same delayed start follows.
        retry.performClick();
        assertStartsMainAfterDelay(splash);
    }
}
