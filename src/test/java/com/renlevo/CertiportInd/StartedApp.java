/*
 * Drives the app as one started instance for tests. The constructor builds and sets up the
 * activity, takes the web view as the first child of the content view, and reaches Cordova's web
 * view through it. The ITSUI plugin is then looked up from that web view's plugin manager on each
 * call. exec hands the plugin an Answer, a callback context that queues results instead of sending
 * them to the page, so a test can wait for a result sent later or from another thread. battery
 * must be called before a start for the plugin's receiver to see its values when it registers.
 */
package com.renlevo.CertiportInd;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts MainActivity as Android does, and sends actions to the ITSUI plugin that config.xml
 * registers as cordova.exec sends them.
 */
public class StartedApp
{
    public final MainActivity activity;
    public final WebView webView;
    public final CordovaWebView cordovaWebView;

    /** The device's part: the sticky battery broadcast that ITSUI's receiver gets on registration. */
    public static void battery(int level, int scale, int status)
    {
        // Being sticky, this stays the latest battery intent, so a later call replaces what
        // receivers registered afterwards are given.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    public StartedApp()
    {
        this(new Intent(Intent.ACTION_MAIN));
    }

    public StartedApp(Intent intent)
    {
        // setup runs the activity through create, start, resume and visible, as Android would.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The web view must be the first child of the content frame, or this cast throws.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The web view must be Cordova's engine view for this cast to succeed.
        cordovaWebView = ((CordovaWebViewEngine.EngineView) webView).getCordovaWebView();
    }

    public CordovaPlugin plugin()
    {
        return cordovaWebView.getPluginManager().getPlugin("ITSUI");
    }

    /** The page that the web view was last told to load. */
    public String page()
    {
        return shadowOf(webView).getLastLoadedUrl();
    }

    public Answer exec(String action) throws JSONException
    {
        return exec(action, new JSONArray());
    }

    /** Runs an action as cordova.exec does; null when execute answers false (an unknown action). */
    public Answer exec(String action, JSONArray args) throws JSONException
    {
        Answer answer = new Answer(cordovaWebView);
        // The answer is returned even if no result has come yet; a test calls get to wait for it.
        return plugin().execute(action, args, answer) ? answer : null;
    }

    public static class Answer extends CallbackContext
    {
        /**
         * Results may be sent from Cordova's thread pool, so a blocking queue lets the test's
         * thread wait for them.
         */
        private final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        Answer(CordovaWebView view)
        {
            // The callback id is the service name. Results never reach the page, because
            // sendPluginResult is overridden below.
            super("ITSUI", view);
        }

        @Override
        public void sendPluginResult(PluginResult result)
        {
            // Every result is kept in arrival order, repeated ones included, and get takes them
            // one at a time.
            results.add(result);
        }

        /**
         * The answer, waiting a moment for those that come from Cordova's thread pool, then running
         * what they posted to the main thread; null when none came.
         */
        public PluginResult get() throws InterruptedException
        {
            // Waits at most two seconds; a result that is already queued is taken at once.
            PluginResult result = results.poll(2, TimeUnit.SECONDS);
            // Idles even when nothing came, so main-thread work posted by the action runs before
            // the test checks its effects.
            ShadowLooper.idleMainLooper();
            return result;
        }
    }
}
