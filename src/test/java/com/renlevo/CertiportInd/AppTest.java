/*
 * Checks, under Robolectric, what starting the app's activity sets up and how its admin receiver
 * reacts to lock-task broadcasts. Each test builds a fresh StartedApp, which runs the activity
 * through its start. It then reads what that start left behind: window flags, web settings, the
 * loaded page, lock-task packages or toasts. Robolectric state set before a start shapes what the
 * activity does during that start: the default user agent, the build device, system features and
 * the device owner. Swipes are dispatched to the activity and judged by the last script that the
 * web view evaluated.
 */
package com.renlevo.CertiportInd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.util.ReflectionHelpers;

/** MainActivity and DeviceAdminReceiver, started as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class AppTest
{
    /**
     * The Robolectric application, on which receivers, the device owner and system features are
     * set and then checked.
     */
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void launchLoadsTheLaunchPageSecurelyWithZoom()
    {
        StartedApp app = new StartedApp();

        assertEquals("file:///android_asset/www/index.html", app.page());
        int flags = app.activity.getWindow().getAttributes().flags;
        // Each flag is masked out of the window's flags, so other flags set on the window don't
        // change the comparison.
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WebSettings settings = app.webView.getSettings();
        // Pinch zoom is expected to be on while the on-screen zoom buttons stay hidden.
        assertTrue(settings.getBuiltInZoomControls() && settings.supportZoom());
        assertFalse(settings.getDisplayZoomControls());
        // ITSUI is created at start (onload): its battery receiver is registered
        assertTrue(shadowOf(application).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
    }

    @Test
    public void deviceOwnerAllowListsItsPackageForLockTask()
    {
        // The device owner is set before the start, because the allow list is expected to be
        // written during the activity's setup.
        DevicePolicyManager dpm = application.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(application, DeviceAdminReceiver.class);
        shadowOf(dpm).setDeviceOwner(admin);

        new StartedApp();

        // Exactly the app's own package is expected, neither an empty list nor a longer one.
        assertArrayEquals(new String[]{application.getPackageName()}, dpm.getLockTaskPackages(admin));
    }

    /**
     * Sets the web view's default user agent before a fresh start, so the string the activity
     * builds from it can be read back.
     */
    private String userAgentFrom(String defaultUserAgent)
    {
        ShadowWebSettings.setDefaultUserAgent(defaultUserAgent);
        return new StartedApp().webView.getSettings().getUserAgentString();
    }

    @Test
    public void chromebookUserAgentOnlyOnChromeOs()
    {
        // Without a device name or feature marking the device, the default user agent is kept
        // unchanged.
        assertEquals("Mozilla (Linux; Android 9)", userAgentFrom("Mozilla (Linux; Android 9)"));
        // This device name alone makes the start insert Chromebook after Android.
        ShadowBuild.setDevice("cheets_arm");
        assertEquals("Mozilla (Linux; Android Chromebook 9)", userAgentFrom("Mozilla (Linux; Android 9)"));
    }

    @Test
    public void chromebookUserAgentBranches()
    {
        // Here the system feature, not the device name, marks the device.
        shadowOf(application.getPackageManager()).setSystemFeature("org.chromium.arc.device_management", true);

        // Three shapes of default. With Chromebook but no Android, Android is put before
        // Chromebook. With neither word, both are appended after a space. A string that already
        // holds Android and Chromebook is left as it is.
        assertEquals("Mozilla (Android Chromebook)", userAgentFrom("Mozilla (Chromebook)"));
        assertEquals("Mozilla Android Chromebook", userAgentFrom("Mozilla"));
        assertEquals("Android; Chromebook", userAgentFrom("Android; Chromebook"));
    }

    @Test
    public void startInBackgroundMovesTheTaskBackAndLoads()
    {
        // The extra asks for a start in the background, and the launch page is expected to load
        // anyway.
        StartedApp app = new StartedApp(new Intent(Intent.ACTION_MAIN).putExtra("cdvStartInBackground", true));

        assertTrue(shadowOf(app.activity).isTaskMovedToBack());
        assertEquals("file:///android_asset/www/index.html", app.page());
    }

    /**
     * Sends a down touch at x=from and an up touch at x=to, both at height 100, then returns the
     * last script the web view evaluated. The result is null if none has run since the start.
     */
    private String swipe(StartedApp app, float from, float to)
    {
        long now = SystemClock.uptimeMillis();
        app.activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 100, 0));
        app.activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, to, 100, 0));
        return shadowOf(app.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void swipeOverAThirdOfTheWidthRunsProcessTouchCommand()
    {
        StartedApp app = new StartedApp();
        // Sets the web view's right edge to 900, so with its left edge at 0 its width is 900 and a
        // third of it is 300.
        ReflectionHelpers.setField(app.webView, "mRight", 900);

        // A move of 300 (100 to 400) is not over a third, so no command runs. A move of 301 to the
        // right sends "right", and a move of 700 to the left sends "left".
        assertNull(swipe(app, 100, 400));
        assertTrue(swipe(app, 100, 401).contains("window.ProcessTouchCommand(\"right\")"));
        assertTrue(swipe(app, 800, 100).contains("window.ProcessTouchCommand(\"left\")"));
    }

    @Test
    public void lockTaskNotices()
    {
        // The lock-task broadcasts go straight to the admin receiver, and idling the main looper
        // delivers each one before the toast is read.
        ComponentName admin = new ComponentName(application, DeviceAdminReceiver.class);

        application.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_LOCK_TASK_ENTERING).setComponent(admin));
        ShadowLooper.idleMainLooper();
        assertEquals("App is now locked", ShadowToast.getTextOfLatestToast());

        application.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_LOCK_TASK_EXITING).setComponent(admin));
        ShadowLooper.idleMainLooper();
        assertEquals("App is now unlocked", ShadowToast.getTextOfLatestToast());
    }
}
