/*
 * Exposes Cordova actions that let the web page run a locked-down test session. execute maps each
 * action name to a private handler, which answers through the CallbackContext with a 1/0 flag, a
 * string or no answer at all. initialize loads the config.xml preferences and registers two
 * broadcast receivers. One caches the latest battery intent for the battery queries. The other
 * redirects to a keyboard page when enforcement is on and the input method leaves the allowed
 * list. Secure mode combines the isSecureMode and wasPinned flags with Android lock-task state,
 * and the pinning monitor started by setSecureTestModeOn reads and clears those same public
 * fields.
 */
package com.renlevo.plugins;

import android.Manifest;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;

public class ITSUI extends CordovaPlugin
{
	/**
	 * Holds the callback of the latest camera or record permission request until
	 * onRequestPermissionResult answers it; a second request before the first is answered replaces
	 * it.
	 */
	protected CallbackContext callback;
	/**
	 * Reported as-is by getAppVersion.
	 */
	protected String coreVersion = "1.6.0";
	/**
	 * Last ACTION_BATTERY_CHANGED intent seen by batteryReceiver; getBatteryLevel and
	 * getBatteryState read their extras from it.
	 */
	protected Intent batteryStatus;
	protected BroadcastReceiver inputReceiver;
	protected BroadcastReceiver batteryReceiver;
	protected IntentFilter batteryFilter;
	protected IntentFilter inputFilter;
	protected ConfigXmlParser parser;

	protected ITSUISecurityMonitor securityMonitor;
	/**
	 * Public because ITSUISecurityMonitor reads and clears these from its polling loop; wasPinned
	 * records that pinning was observed after secure mode began.
	 */
	public boolean isSecureMode = false;
	public boolean wasPinned = false;
	/**
	 * When true, inputReceiver redirects to the keyboard page on each input-method change to a
	 * method outside ITS_AllowedInputModes.
	 */
	public boolean enforceKeyboardLanguage = false;

	public ITSUI()
	{
		securityMonitor = new ITSUISecurityMonitor();
	}

	public void initialize(CordovaInterface cordova, CordovaWebView webView)
	{
		super.initialize(cordova, webView);

		// Rebuilds preferences from config.xml and attaches the launching intent's extras as the
		// preferences bundle; the ITS_ URL and input-mode keys read later all come from this
		// object.
		parser = new ConfigXmlParser();
		parser.parse(this.cordova.getContext());
		preferences = parser.getPreferences();
		preferences.setPreferencesBundle(cordova.getActivity().getIntent().getExtras());

		// Captured as final so the anonymous receiver below can load pages into this web view.
		final CordovaWebView view = webView;

		batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

		// Each receiver is registered only while its field is still null, so a repeated initialize
		// on this instance does not register a second copy.
		if (batteryReceiver == null)
		{
			batteryReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					if (intent != null)
					{
						if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
						{
							// Keeps the whole sticky intent rather than copying values out, so
							// each battery query reads the newest level and status.
							batteryStatus = intent;
						}
					}
				}
			};

			// Registered on the Cordova context; onDestroy unregisters both receivers from that
			// same context.
			this.cordova.getContext().registerReceiver(batteryReceiver, batteryFilter);
		}

		inputFilter = new IntentFilter(Intent.ACTION_INPUT_METHOD_CHANGED);

		// if keyboard language is enforced, and current Android Input Method is
		// not on list of allowed input modes, redirect webview.
		if (inputReceiver == null)
		{
			inputReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					if (intent != null)
					{
						if (intent.getAction().equals(Intent.ACTION_INPUT_METHOD_CHANGED))
						{
							if (enforceKeyboardLanguage)
							{
								if (!isAllowedInputMode(context))
								{
									// Nothing resets enforceKeyboardLanguage here, so each later
									// change to a disallowed method redirects again.
									view.loadUrlIntoView("file:///android_asset/www/keyboard.html", false);
								}
							}
						}
					}
				}
			};

			this.cordova.getContext().registerReceiver(inputReceiver, inputFilter);
		}
	}

	@Override
	public void onDestroy()
	{
		// The receivers were registered on the activity, so they go with it.
		this.cordova.getContext().unregisterReceiver(batteryReceiver);
		this.cordova.getContext().unregisterReceiver(inputReceiver);
	}

	/**
	 * Dispatches each action name to one handler and returns true for every known name; an unknown
	 * name returns false, which Cordova reports to the page as an invalid action.
	 */
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException
	{
		if (action.equals("closeBrowser"))
		{
			closeBrowser(callbackContext);
			return true;
		}
		if (action.equals("closeApp"))
		{
			closeApp(callbackContext);
			return true;
		}
		else if (action.equals("clearCookies"))
		{
			clearCookies(callbackContext);
			return true;
		}
		else if (action.equals("clearHistory"))
		{
			clearHistory(callbackContext);
			return true;
		}
		else if (action.equals("goToDefaultUrl"))
		{
			goToDefaultUrl(callbackContext);
			return true;
		}
		else if (action.equals("goToAltUrl"))
		{
			goToAltUrl(callbackContext);
			return true;
		}
		else if (action.equals("getAppName"))
		{
			getAppName(callbackContext);
			return true;
		}
		else if (action.equals("getAppVersion"))
		{
			getAppVersion(callbackContext);
			return true;
		}
		else if (action.equals("getBundleIdentifier"))
		{
			getBundleIdentifier(callbackContext);
			return true;
		}
		else if (action.equals("getAppLocked"))
		{
			getAppLocked(callbackContext);
			return true;
		}
		else if (action.equals("canAutoLockApp"))
		{
			// canAutoLockApp answers with device-owner status: 1 when this package is the device
			// owner, else 0.
			isDeviceOwner(callbackContext);
			return true;
		}
		else if (action.equals("lockApp"))
		{
			lockApp(callbackContext);
			return true;
		}
		else if (action.equals("unlockApp"))
		{
			unlockApp(callbackContext);
			return true;
		}
		else if (action.equals("setTestSecureModeOn"))
		{
			setSecureTestModeOn(callbackContext);
			return true;
		}
		else if (action.equals("setTestSecureModeOff"))
		{
			setSecureTestModeOff(callbackContext);
			return true;
		}
		else if (action.equals("isSecure"))
		{
			isSecure(callbackContext);
			return true;
		}
		else if (action.equals("removeDeviceAdmin"))
		{
			removeDeviceAdmin(callbackContext);
			return true;
		}
		else if (action.equals("hasCameraPermission"))
		{
			hasCameraPermission(callbackContext);
			return true;
		}
		else if (action.equals("getCameraPermission"))
		{
			getCameraPermission(callbackContext);
			return true;
		}
		else if (action.equals("hasRecordPermission"))
		{
			hasRecordPermission(callbackContext);
			return true;
		}
		else if (action.equals("hasStoragePermission"))
		{
			hasStoragePermission(callbackContext);
			return true;
		}
		else if (action.equals("canRecord"))
		{
			canRecord(callbackContext);
			return true;
		}
		else if (action.equals("getRecord"))
		{
			getRecord(callbackContext);
			return true;
		}
		else if (action.equals("getBatteryLevel"))
		{
			getBatteryLevel(callbackContext);
			return true;
		}
		else if (action.equals("getBatteryState"))
		{
			getBatteryState(callbackContext);
			return true;
		}
		else if (action.equals("registerPushNotifications"))
		{
			initPushNotifications(callbackContext);
			return true;
		}
		else if (action.equals("unregisterPushNotifications"))
		{
			deletePushNotifications(callbackContext);
			return true;
		}
		else if (action.equals("getDeviceName"))
		{
			getDeviceName(callbackContext);
			return true;
		}
		else if (action.equals("getDeviceType"))
		{
			getDeviceType(callbackContext);
			return true;
		}
		else if (action.equals("getKeyboardLanguage"))
		{
			getKeyboard(callbackContext);
			return true;
		}
		else if (action.equals("enforceKeyboardLanguageOn"))
		{
			enforceKeyboardLanguageOn(callbackContext);
			return true;
		}
		else if (action.equals("enforceKeyboardLanguageOff"))
		{
			enforceKeyboardLanguageOff(callbackContext);
			return true;
		}
		else if (action.equals("isChromebook"))
		{
			isChromebook(callbackContext);
			return true;
		}
		else if (action.equals("hasGboard"))
		{
			hasGboard(callbackContext);
			return true;
		}
		else if (action.equals("requestIntegrity"))
		{
			// The only action that reads arguments; optLong and optString give 0 and an empty
			// string when an entry is missing.
			long cloudProjectNumber = data.optLong(0);
			String requestHash = data.optString(1);
			requestIntegrity(callbackContext, cloudProjectNumber, requestHash);
			return true;
		}
		else
		{
			return false;
		}
	}

	// load the launch url
	private void closeBrowser(CallbackContext callbackContext)
	{
		Log.d("ITSUI", "closeBrowser");

		// The launch URL is the start page named in config.xml.
		String url = parser.getLaunchUrl();

		this.webView.loadUrlIntoView(url, false);
	}

	// leave secure mode, unlock and close the app
	private void closeApp(CallbackContext callbackContext)
	{
		Log.d("ITSUI", "closeApp");

		// Secure mode is turned off before the lock task stops; otherwise a running pinning
		// monitor could see pinned-then-unpinned and load the return page while the app is
		// closing.
		setSecureTestModeOff(callbackContext);
		// Both calls receive the same callback; unlockApp is the one that answers success.
		unlockApp(callbackContext);

		cordova.getActivity().finishAndRemoveTask();
	}

	private void clearCookies(CallbackContext callbackContext)
	{
		Log.d("ITSUI", "clearCookies");

		// Cookie clearing runs on Cordova's thread pool, off the calling thread.
		Executor executor = this.cordova.getThreadPool();

		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				webView.getCookieManager().clearCookies();
			}
		});
	}

	private void clearHistory(CallbackContext callbackContext)
	{
		Log.d("ITSUI", "clearHistory");

		// History is cleared on the UI thread, where WebView calls must run.
		cordova.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				webView.getEngine().clearHistory();
			}
		});
	}

	private void goToDefaultUrl(CallbackContext callbackContext)
	{
		Log.d("ITSUI", "goToDefaultUrl");

		String url = preferences.getString("ITS_DefaultUrl", "");

		// An empty string is the not-configured case, and nothing loads.
		if (!url.isEmpty())
			this.webView.loadUrlIntoView(url, false);
	}

	private void goToAltUrl(CallbackContext callbackContext)
	{
		Log.d("ITSUI", "goToAltUrl");

		String url = preferences.getString("ITS_AlternateUrl", "");
		// Falls back to ITS_DefaultUrl when no alternate is set; if both are empty the page stays
		// where it is.
		if (url.isEmpty())
		{
			url = preferences.getString("ITS_DefaultUrl", "");
		}

		if (!url.isEmpty())
			this.webView.loadUrlIntoView(url, false);
	}

	private void getAppName(CallbackContext callbackContext)
	{
		Log.d("ITSUI", "getAppName");

		// The label comes from the application's manifest entry, resolved through the package
		// manager.
		String appName = cordova.getContext().getApplicationInfo().loadLabel(cordova.getContext().getPackageManager()).toString();

		callbackContext.success(appName);
	}

	private void getAppVersion(CallbackContext callbackContext)
	{
		Log.d("ITSUI", "getAppVersion");

		callbackContext.success(coreVersion);
	}

	private void getBundleIdentifier(CallbackContext callbackContext)
	{
		Log.d("ITSUI", "getBundleIdentifier");

		String bundleId = "com.renlevo.CertiportInd";

		callbackContext.success(bundleId);
	}

	private void getAppLocked(CallbackContext callbackContext)
	{
		Log.d("ITSUI", "getAppLocked");

		ActivityManager mngr = (ActivityManager) cordova.getContext().getSystemService(Context.ACTIVITY_SERVICE);

		// Answers the raw lock-task state: 0 for none, 1 for a device-owner lock task, 2 for
		// screen pinning.
		callbackContext.success(mngr.getLockTaskModeState());
	}

	private void lockApp(CallbackContext callbackContext)
	{
		Log.d("ITSUI", "lockApp");

		int phoneMode = ((AudioManager) cordova.getActivity().getSystemService(Context.AUDIO_SERVICE)).getMode();
		// Locking is refused during a phone call; the error carries the audio mode value.
		if (phoneMode == AudioManager.MODE_IN_CALL)
		{
			callbackContext.error(phoneMode);
			return;
		}

		ActivityManager mngr = (ActivityManager) cordova.getContext().getSystemService(Context.ACTIVITY_SERVICE);

		// Starts a lock task only when none is active; if the app is already locked or pinned it
		// answers success straight away.
		if (mngr.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE)
		{
			Executor executor = this.cordova.getThreadPool();

			executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					cordova.getActivity().startLockTask();
					callbackContext.success();
				}
			});
		}
		else
		{
			callbackContext.success();
		}
	}

	private void unlockApp(CallbackContext callbackContext)
	{
		Log.d("ITSUI", "unlockApp");

		ActivityManager mngr = (ActivityManager) cordova.getContext().getSystemService(Context.ACTIVITY_SERVICE);

		// Mirror of lockApp: stops only an active lock task, otherwise answers success at once.
		if (mngr.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE)
		{
			Executor executor = this.cordova.getThreadPool();

			executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					cordova.getActivity().stopLockTask();
					callbackContext.success();
				}
			});
		}
		else
		{
			callbackContext.success();
		}
	}

	private void setSecureTestModeOn(CallbackContext callbackContext)
	{
		Log.d("ITSUI", "setSecureTestModeOn");

		AudioManager mngr = (AudioManager) cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);

		int phoneMode = mngr.getMode();
		// Same in-call refusal as lockApp, made before any state changes.
		if (phoneMode == AudioManager.MODE_IN_CALL)
		{
			callbackContext.error(phoneMode);
			return;
		}

		/* 1) Request Audio Focus to disable other android sounds */

		int result = mngr.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		// Focus is requested with no listener; a refused request is only logged and setup
		// continues.
		if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
		{
			Log.d("ITSUI", result + " instead of " + AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		}

		/* 2) set a blank clipboard */

		ClipboardManager clipboard = (ClipboardManager) cordova.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		// Replaces any existing clip with an empty plain-text clip, so content copied before the
		// session cannot be pasted during it.
		if (clipboard.hasPrimaryClip())
		{
			clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
		}

		/* 3) set the test mode to "secure" */

		isSecureMode = true;

		/* 4) if the app is pinned, begin checking for unpinning */
		
		ActivityManager am = (ActivityManager) cordova.getContext().getSystemService(Context.ACTIVITY_SERVICE);

		// The monitor starts only for screen pinning; a device-owner locked task, or no lock task
		// at all, starts no monitor.
		if (isSecureMode && am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_PINNED)
		{
			securityMonitor.monitorScreenPinning(this);
		}

		callbackContext.success();
	}

	private void setSecureTestModeOff(CallbackContext callbackContext)
	{
		Log.d("ITSUI", "setSecureTestModeOff");

		/* 1) set the test mode to "not secure" */

		isSecureMode = false;
		// Clearing isSecureMode ends any monitor loop at its next tick, since it reposts only
		// while the flag is set; wasPinned is reset so a new session must be seen pinned again.
		wasPinned = false;

		/* 2) set a blank clipboard */

		ClipboardManager clipboard = (ClipboardManager) cordova.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard.hasPrimaryClip())
		{
			clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
		}
	}

	private void isSecure(CallbackContext callbackContext)
	{
		Log.d("ITSUI", "isSecure");

		ActivityManager am = (ActivityManager) cordova.getContext().getSystemService(Context.ACTIVITY_SERVICE);

		// Secure means both the flag and an active lock task of either kind; for example, the flag
		// set with no lock task answers 0.
		if (isSecureMode && am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE)
		{
			callbackContext.success(1);
		}
		else
		{
			callbackContext.success(0);
		}
	}

	private void isDeviceOwner(CallbackContext callbackContext)
	{
		DevicePolicyManager myDevicePolicyManager = (DevicePolicyManager) cordova.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
		boolean isAdmin = myDevicePolicyManager.isDeviceOwnerApp(cordova.getActivity().getPackageName());

		if (isAdmin)
		{
			callbackContext.success(1);
		}
		else
		{
			callbackContext.success(0);
		}
	}

	private void removeDeviceAdmin(CallbackContext callbackContext)
	{
		DevicePolicyManager myDevicePolicyManager = (DevicePolicyManager) cordova.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Gives up device ownership for this package, then reports success.
		myDevicePolicyManager.clearDeviceOwnerApp(cordova.getActivity().getPackageName());

		callbackContext.success();
	}

	private void hasCameraPermission(CallbackContext callbackContext)
	{
		if (PermissionHelper.hasPermission(this, Manifest.permission.CAMERA))
		{
			callbackContext.success(1);
		}
		else
		{
			callbackContext.success(0);
		}
	}

	private void getCameraPermission(CallbackContext callbackContext)
	{
		if (PermissionHelper.hasPermission(this, Manifest.permission.CAMERA))
		{
			callbackContext.success(1);
		}
		else
		{
			callback = callbackContext;
			// The parked callback is answered in onRequestPermissionResult, which does not check
			// the request code.
			PermissionHelper.requestPermission(this, 3, Manifest.permission.CAMERA);
		}
	}

	private void hasRecordPermission(CallbackContext callbackContext)
	{
		if (PermissionHelper.hasPermission(this, Manifest.permission.RECORD_AUDIO))
		{
			callbackContext.success(1);
		}
		else
		{
			callbackContext.success(0);
		}
	}

	private void hasStoragePermission(CallbackContext callbackContext)
	{
		if (PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			callbackContext.success(1);
		}
		else
		{
			callbackContext.success(0);
		}
	}

	private void getRecord(CallbackContext callbackContext)
	{
		// Recording needs both microphone and external-storage write access; if either is missing
		// both are requested together.
		if (PermissionHelper.hasPermission(this, Manifest.permission.RECORD_AUDIO) &&
				PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			callbackContext.success(1);
		}
		else
		{
			String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

			callback = callbackContext;
			PermissionHelper.requestPermissions(this, 1, permissions);
		}
	}

	private void canRecord(CallbackContext callbackContext)
	{
		// Same check as getRecord, but it never requests anything.
		if (PermissionHelper.hasPermission(this, Manifest.permission.RECORD_AUDIO) &&
				PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			callbackContext.success(1);
		}
		else
		{
			callbackContext.success(0);
		}
	}

	private void initPushNotifications(CallbackContext callbackContext)
	{
		Log.d("ITSUI", "initPushNotifications");

		// Registration answers an empty string and unregistering answers plain success; neither
		// does any other work.
		callbackContext.success("");
	}

	private void deletePushNotifications(CallbackContext callbackContext)
	{
		Log.d("ITSUI", "deletePushNotifications");

		callbackContext.success();
	}

	private void getDeviceName(CallbackContext callbackContext)
	{
		Log.d("ITSUI", "getDeviceName");

		// For example, MANUFACTURER X and MODEL Y give "X Y".
		callbackContext.success(Build.MANUFACTURER + " " + Build.MODEL);
	}

	private void getDeviceType(CallbackContext callbackContext)
	{
		Log.d("ITSUI", "getDeviceType");

		// The same fixed value for every device.
		callbackContext.success(3);
	}

	private void enforceKeyboardLanguageOn(CallbackContext callbackContext)
	{
		Log.d("ITSUI", "enforceKeyboardLanguageOn");

		// With a disallowed method active, this redirects and leaves enforcement as it was;
		// enforcement turns on only when an allowed method is active, so after switching keyboards
		// a second call is needed.
		if (!isAllowedInputMode(cordova.getContext()))
		{
			this.webView.loadUrlIntoView("file:///android_asset/www/keyboard.html", false);
		}
		else
		{
			enforceKeyboardLanguage = true;
		}
	}

	private void enforceKeyboardLanguageOff(CallbackContext callbackContext)
	{
		Log.d("ITSUI", "enforceKeyboardLanguageOff");

		// The receiver still fires on input-method changes but no longer redirects.
		enforceKeyboardLanguage = false;
	}

	private void getKeyboard(CallbackContext callbackContext)
	{
		Log.d("ITSUI", "getKeyboard");

		String currentInputMode = getCurrentInputMethod();

		Log.d("ITSUI current keyboard", currentInputMode);

		callbackContext.success(currentInputMode);
	}

	private String getCurrentInputMethod()
	{
		// Reads the system default input method id from secure settings; it is null when the
		// setting is absent.
		String currentInputId = Settings.Secure.getString(cordova.getContext().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);

		Log.d("ITSUI", "current input method " + currentInputId);

		return currentInputId;
	}

	protected boolean isAllowedInputMode(Context context)
	{
		List<String> allowedInputModes = new ArrayList<String>();
		// ITS_AllowedInputModes is a comma-separated list of input method ids.
		String modes = preferences.getString("ITS_AllowedInputModes", "");

		if (modes.isEmpty())
			return true; // no modes listed, so no enforcement

		// fill allowed modes list
		allowedInputModes.addAll(Arrays.asList(modes.split(",")));

		// get current input method
		String currentInputMode = getCurrentInputMethod();

		// match on input mode
		if (allowedInputModes.contains(currentInputMode))
			return true;

		return false;
	}

	private void getBatteryLevel(CallbackContext callbackContext)
	{
		Log.d("ITSUI", "getBatteryLevel");

		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// Percent = level * 100 / scale, computed in float and truncated toward zero; for example,
		// level 57 of scale 100 gives 57, and level 3 of scale 4 gives 75.
		int fulllevel = (int)(((float)(level * 100)) / scale);

		callbackContext.success(fulllevel);
	}

	private void getBatteryState(CallbackContext callbackContext)
	{
		Log.d("ITSUI", "getBatteryState");

		int state = 0;

		// Maps the BatteryManager status to the page's codes: charging 2, discharging or not
		// charging 1, full 3, unknown or any other value 0.
		switch (batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1))
		{
			case BatteryManager.BATTERY_STATUS_CHARGING:
			{
				state = 2;
				break;
			}
			case BatteryManager.BATTERY_STATUS_DISCHARGING:
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
			{
				state = 1;
				break;
			}
			case BatteryManager.BATTERY_STATUS_UNKNOWN:
			{
				state = 0;
				break;
			}
			case BatteryManager.BATTERY_STATUS_FULL:
			{
				state = 3;
				break;
			}
			default:
			{
				state = 0;
				break;
			}
		}

		callbackContext.success(state);
	}

	private void isChromebook(CallbackContext callbackContext)
	{
		Log.d("ITSUI", "isChromebook");

		final PackageManager pm = cordova.getContext().getPackageManager();
		// Counts as that hardware when the ARC device-management feature is present or the device
		// name matches the pattern below.
		boolean isChromeOSHardware = pm.hasSystemFeature("org.chromium.arc.device_management");

		final String hardware = Build.DEVICE;
		// matches needs the whole name to fit, with something before "_cheets" or after "cheets_";
		// for example, "eve_cheets" matches and plain "cheets" does not.
		isChromeOSHardware = isChromeOSHardware || (hardware!= null && hardware.matches(".+_cheets|cheets_.+"));

		if (isChromeOSHardware)
		{
			callbackContext.success(1);
		}
		else
		{
			callbackContext.success(0);
		}
	}

	private void hasGboard(CallbackContext callbackContext)
	{
		Log.d("ITSUI", "hasGboard");

		String packageName = "com.google.android.inputmethod.latin";
		boolean isAppInstalled = false;
		try
		{
			// getApplicationInfo throws NameNotFoundException when the package is not installed,
			// which is the 0 case.
			cordova.getContext().getPackageManager().getApplicationInfo(packageName, 0);
			isAppInstalled = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			isAppInstalled = false;
		}

		if (isAppInstalled)
		{
			callbackContext.success(1);
		}
		else
		{
			callbackContext.success(0);
		}
	}

	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException
	{
		// PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum stays 0 only when every
		// permission was granted; for example, [0, -1] sums to -1 and answers 0, while an empty
		// array sums to 0 and answers 1.
		int denied = 0;
		for (int r:grantResults)
		{
			denied = denied + r;
		}

		if (denied == PackageManager.PERMISSION_GRANTED)
		{
			// Answers whichever callback was parked last, whatever the request code.
			callback.success(1);
		}
		else
		{
			callback.success(0);
		}
	}

	private void requestIntegrity(CallbackContext callbackContext, long cloudProjectNumber, String requestHash)
	{
		Log.d("ITSUI", "requestIntegrity");

		// Every call ends in this error; the project number and hash are not read.
		callbackContext.error("App integrity request not implemented");
		return;
	}
}
