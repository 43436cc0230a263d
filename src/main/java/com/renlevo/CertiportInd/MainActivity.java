/*
 * Hosts a Cordova web app in a window that blocks screenshots and keeps the screen on. When the
 * app is device owner, it also lets its own package run in lock task. After loading the launch
 * URL, it enables pinch zoom without on-screen zoom buttons. On ChromeOS hardware it rewrites the
 * user agent so that it names both Android and Chromebook. Touch dispatch records the x position
 * at press and at release, and turns a wide horizontal swipe into a "right" or "left" call to a
 * page-side ProcessTouchCommand function before passing the event on.
 */
package com.renlevo.CertiportInd;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    /**
     * Press and release x positions, written by the ACTION_DOWN and ACTION_UP branches of
     * dispatchTouchEvent and compared on release.
     */
    private float x1 = 0.0f;
    private float x2 = 0.0f;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("MainActivity", "onCreate");

        final Window window = getWindow();
        // This is used to prevent taking screenshots of the app windows
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // This is used to keep the screen on
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Lock task (used to start the activity in kiosk mode)
        ComponentName adminComponent = DeviceAdminReceiver.getComponentName(getApplicationContext());
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) this.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // setLockTaskPackages is only allowed for the device owner, so the call is skipped
        // otherwise and the package stays off the lock task allow list.
        if (devicePolicyManager.isDeviceOwnerApp(this.getPackageName()))
        {
            devicePolicyManager.setLockTaskPackages(adminComponent, new String[]{this.getPackageName()});
        }

        Bundle extras = this.getIntent().getExtras();
        if (extras != null)
        {
            // With cdvStartInBackground set, the task is sent behind other tasks while the page
            // still loads; passing true moves it even when this activity is not the task root.
            if (extras.getBoolean("cdvStartInBackground", false) == true)
            {
                this.moveTaskToBack(true);
            }
        }
        loadUrl(this.launchUrl);
        // The settings come from the engine's view after loadUrl, and the cast expects that view
        // to be a WebView.
        WebSettings settings = ((WebView)appView.getEngine().getView()).getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);

        // Either signal marks ChromeOS: the ARC device-management system feature, or a device name
        // such as "x_cheets" or "cheets_x".
        boolean isChromeOSHardware = cordovaInterface.getContext().getPackageManager()
                .hasSystemFeature("org.chromium.arc.device_management");
        if (Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+")) {
            isChromeOSHardware = true;
        }
        if (isChromeOSHardware) {
            String defaultUA = settings.getUserAgentString();
            String modUA = defaultUA;
            boolean containsAndroid = defaultUA.contains("Android");
            boolean containsChromebook = defaultUA.contains("Chromebook");
            // For example, "Linux; Android 9" becomes "Linux; Android Chromebook 9". A user agent
            // that already holds both words is set back unchanged.
            if (containsAndroid && !containsChromebook) {
                modUA = defaultUA.replaceFirst("Android", "Android Chromebook");
            } else if (containsChromebook && !containsAndroid) {
                modUA = defaultUA.replaceFirst("Chromebook", "Android Chromebook");
            } else if (!containsAndroid && !containsChromebook) {
                modUA = defaultUA + " Android Chromebook";
            }
            settings.setUserAgentString(modUA);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        int action = event.getAction();
        float xdiff;

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                x1 = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                x2 = event.getX();
                // A positive xdiff means left to right. On a 900-pixel-wide view the limit is 300
                // (integer division), so a move from 100 to 450 covers 350 and sends "right".
                xdiff = x2 - x1;
                // A horizontal swipe counts when it covers more than a third of the view width
                if(Math.abs(xdiff) > (appView.getView().getWidth() / 3))
                {
                    if (x2 > x1)
                    {
                        Log.d("Swipe", "Left to Right swipe [Back]");
                        // The script calls ProcessTouchCommand on the top page if it is defined,
                        // and also inside the element whose id is held in the page's cordovaFrame
                        // variable, so either document can handle the swipe.
                        appView.getEngine().evaluateJavascript("if(typeof(window.ProcessTouchCommand) == \"function\") window.ProcessTouchCommand(\"right\"); if((typeof(cordovaFrame)!=='undefined')&&(document.getElementById(cordovaFrame)!==null)&&(typeof(document.getElementById(cordovaFrame).contentWindow.window.ProcessTouchCommand)===\"function\")) document.getElementById(cordovaFrame).contentWindow.window.ProcessTouchCommand(\"right\");", null);
                    }
                    else
                    {
                        Log.d("Swipe", "Right to Left swipe [Next]");
                        appView.getEngine().evaluateJavascript("if(typeof(window.ProcessTouchCommand) == \"function\") window.ProcessTouchCommand(\"left\"); if((typeof(cordovaFrame)!=='undefined')&&(document.getElementById(cordovaFrame)!==null)&&(typeof(document.getElementById(cordovaFrame).contentWindow.window.ProcessTouchCommand)===\"function\")) document.getElementById(cordovaFrame).contentWindow.window.ProcessTouchCommand(\"left\");", null);
                    }
                }
                break;
        }
        // Every event still goes on to normal dispatch, so the WebView also receives taps and
        // scrolls, including those that ended a swipe.
        return super.dispatchTouchEvent(event);
    }
}
