/*
 * Polls lock-task state once a second while secure mode is on. When a session that was seen pinned
 * becomes unpinned, it ends secure mode and loads the return page, writing the ITSUI instance's
 * isSecureMode and wasPinned fields directly.
 */
package com.renlevo.plugins;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

class ITSUISecurityMonitor
{
	protected ITSUISecurityMonitor()
	{
	}

	protected void monitorScreenPinning(final ITSUI instance)
	{
		// The Handler binds to the Looper of the calling thread, and every tick runs there.
		final Handler mainHandler = new Handler();

		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					ActivityManager am = (ActivityManager) instance.cordova.getContext().getSystemService(Context.ACTIVITY_SERVICE);

					Log.d("ITSUI", "is secure " + (instance.isSecureMode ? "YES" : "NO") +
							" was pinned " + (instance.wasPinned ? "YES" : "NO") +
							" is pinned " + (am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_PINNED ? "YES" : "NO"));

					// Only a session already seen pinned can trigger the return page, on a later
					// tick that finds no lock task.
					if (instance.isSecureMode && am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_PINNED)
					{
						instance.wasPinned = true;
					}
					if (instance.isSecureMode && instance.wasPinned && am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE)
					{
						// if meant to be secure and was pinned and then wasn't pinned
						instance.isSecureMode = false;
						instance.wasPinned = false;

						Log.d("ITSUI", "Unpinning detected");
						instance.webView.loadUrlIntoView("file:///android_asset/www/return.html", false);
					}
				}
				catch (Exception ex)
				{
				}
				finally
				{
					// keep polling while secure mode is on
					if (instance.isSecureMode)
						mainHandler.postDelayed(this, 1000);
				}
			}
		};

		mainHandler.post(r);
	}
}
