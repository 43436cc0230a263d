/*
 * Checks each action of the ITSUI plugin through StartedApp against Robolectric's shadows. A test
 * starts the app and sets the device state its case needs: lock-task mode, audio mode,
 * permissions, settings, installed packages, build fields or plugin preferences. It then sends
 * actions and reads either the answer's status and message or the page, web view, clipboard or
 * activity afterwards. The answer helpers wait for a result and check its status, so an action
 * that sends no answer fails the test. Preferences are changed by reaching into the plugin's
 * field, so they affect only later actions of that same started app.
 */
package com.renlevo.plugins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.webkit.CookieManager;

import com.renlevo.CertiportInd.DeviceAdminReceiver;
import com.renlevo.CertiportInd.StartedApp;

import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The ITSUI actions, sent to the plugin that config.xml registers, as the exam pages send them. */
@RunWith(RobolectricTestRunner.class)
public class ITSUITest
{
	/**
	 * The page the activity loads at start, and the one closeBrowser returns to.
	 */
	private static final String LAUNCH_PAGE = "file:///android_asset/www/index.html";
	/**
	 * The URL that goToDefaultUrl loads from the app's configured ITS_DefaultUrl preference.
	 */
	private static final String DEFAULT_URL = "http://localhost:8080/exam/";

	private final Application application = RuntimeEnvironment.getApplication();

	/** The answer's text, or its JSON for numbers, after checking its status. */
	private static String answer(StartedApp app, String action, PluginResult.Status status) throws Exception
	{
		// Waits up to two seconds. A missing answer leaves result null, so the next line throws.
		PluginResult result = app.exec(action).get();
		// The result holds its status as an ordinal, so the enum is compared by ordinal.
		assertEquals(status.ordinal(), result.getStatus());
		// String messages are returned unquoted. Other types, such as numbers, come back as their
		// JSON text.
		return result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
	}

	private static String answer(StartedApp app, String action) throws Exception
	{
		return answer(app, action, PluginResult.Status.OK);
	}

	private static String error(StartedApp app, String action) throws Exception
	{
		return answer(app, action, PluginResult.Status.ERROR);
	}

	private static ActivityManager activityManager(StartedApp app)
	{
		return app.activity.getSystemService(ActivityManager.class);
	}

	private static CordovaPreferences preferences(StartedApp app)
	{
		// Reads the plugin's preferences field by reflection; values set on it apply to that
		// plugin's later actions.
		return ReflectionHelpers.getField(app.plugin(), "preferences");
	}

	@Test
	public void closeBrowserGoesBackToTheLaunchPage() throws Exception
	{
		StartedApp app = new StartedApp();
		// Moves off the launch page first, so the check shows closeBrowser loading it back.
		app.exec("goToDefaultUrl");
		app.exec("closeBrowser");
		assertEquals(LAUNCH_PAGE, app.page());
	}

	@Test
	public void closeAppLeavesSecureModeUnlocksAndFinishes() throws Exception
	{
		StartedApp app = new StartedApp();
		answer(app, "lockApp");
		answer(app, "setTestSecureModeOn");

		// Secure mode and lock task are both on before closing, so the test sees closeApp undo
		// each of them.
		assertEquals("OK", answer(app, "closeApp"));

		assertFalse(((ITSUI) app.plugin()).isSecureMode);
		assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activityManager(app).getLockTaskModeState());
		assertTrue(app.activity.isFinishing());
	}

	@Test
	public void clearCookiesEmptiesTheCookieJar() throws Exception
	{
		StartedApp app = new StartedApp();
		CookieManager cookies = CookieManager.getInstance();
		cookies.setCookie(DEFAULT_URL, "session=1");

		app.exec("clearCookies");

		// Clearing may finish on another thread, so this polls up to 100 times, 20 ms apart (about
		// two seconds), before checking.
		for (int i = 0; i < 100 && cookies.hasCookies(); i++)
			Thread.sleep(20);
		assertNull(cookies.getCookie(DEFAULT_URL));
	}

	@Test
	public void clearHistoryClearsTheWebViewHistory() throws Exception
	{
		StartedApp app = new StartedApp();
		app.exec("clearHistory");
		assertTrue(shadowOf(app.webView).wasClearHistoryCalled());
	}

	@Test
	public void goToDefaultUrlLoadsTheSettingOrNothing() throws Exception
	{
		StartedApp app = new StartedApp();
		app.exec("goToDefaultUrl");
		assertEquals(DEFAULT_URL, app.page());

		app.exec("closeBrowser");
		// An empty default URL makes goToDefaultUrl load nothing, so the launch page loaded by
		// closeBrowser stays.
		preferences(app).set("ITS_DefaultUrl", "");
		app.exec("goToDefaultUrl");
		assertEquals(LAUNCH_PAGE, app.page());
	}

	@Test
	public void goToAltUrlFallsBackToTheDefaultUrl() throws Exception
	{
		StartedApp app = new StartedApp();
		app.exec("goToAltUrl");
		assertEquals("http://localhost:8080/alternate/", app.page());

		// Without an alternate URL the default one is loaded; once that is empty too, nothing
		// loads.
		preferences(app).set("ITS_AlternateUrl", "");
		app.exec("goToAltUrl");
		assertEquals(DEFAULT_URL, app.page());

		app.exec("closeBrowser");
		preferences(app).set("ITS_DefaultUrl", "");
		app.exec("goToAltUrl");
		assertEquals(LAUNCH_PAGE, app.page());
	}

	@Test
	public void appIdentity() throws Exception
	{
		StartedApp app = new StartedApp();
		assertEquals("ITS", answer(app, "getAppName"));
		assertEquals("1.6.0", answer(app, "getAppVersion"));
		assertEquals("com.renlevo.CertiportInd", answer(app, "getBundleIdentifier"));
	}

	@Test
	public void getAppLockedGivesTheLockTaskState() throws Exception
	{
		StartedApp app = new StartedApp();
		// The answer is the lock-task mode as text: none gives 0, locked gives 1, pinned gives 2.
		assertEquals("0", answer(app, "getAppLocked"));
		shadowOf(activityManager(app)).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_LOCKED);
		assertEquals("1", answer(app, "getAppLocked"));
		shadowOf(activityManager(app)).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED);
		assertEquals("2", answer(app, "getAppLocked"));
	}

	@Test
	public void canAutoLockAppOnlyAsDeviceOwner() throws Exception
	{
		StartedApp app = new StartedApp();
		// Answers 1 only once the admin receiver is the device owner.
		assertEquals("0", answer(app, "canAutoLockApp"));
		shadowOf(application.getSystemService(DevicePolicyManager.class))
				.setDeviceOwner(new ComponentName(application, DeviceAdminReceiver.class));
		assertEquals("1", answer(app, "canAutoLockApp"));
	}

	@Test
	public void lockAppStartsLockTask() throws Exception
	{
		StartedApp app = new StartedApp();
		answer(app, "lockApp");
		assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activityManager(app).getLockTaskModeState());
	}

	@Test
	public void lockAppWhenPinnedOrInACall() throws Exception
	{
		StartedApp app = new StartedApp();
		// When the task is already pinned, lockApp still answers OK but leaves the mode pinned.
		shadowOf(activityManager(app)).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED);
		answer(app, "lockApp");
		assertEquals(ActivityManager.LOCK_TASK_MODE_PINNED, activityManager(app).getLockTaskModeState());

		shadowOf(activityManager(app)).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_NONE);
		app.activity.getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_CALL);
		// During a call lockApp answers an error with message 2, and the mode stays none.
		assertEquals("2", error(app, "lockApp"));
		assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activityManager(app).getLockTaskModeState());
	}

	@Test
	public void unlockAppStopsLockTask() throws Exception
	{
		StartedApp app = new StartedApp();
		// Unlocking while not locked must also answer OK, since answer checks the status.
		answer(app, "unlockApp");
		answer(app, "lockApp");
		answer(app, "unlockApp");
		assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activityManager(app).getLockTaskModeState());
	}

	@Test
	public void secureModeBlanksTheClipboardAndCountsOnlyWhileLocked() throws Exception
	{
		StartedApp app = new StartedApp();
		ClipboardManager clipboard = application.getSystemService(ClipboardManager.class);
		clipboard.setPrimaryClip(ClipData.newPlainText("answer", "42"));

		answer(app, "setTestSecureModeOn");
		// Turning secure mode on replaces the clipboard's clip with empty text.
		assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// isSecure gives 1 only while both secure mode and the lock hold: 0 before lockApp, 1
		// after it, and 0 again once secure mode is off.
		assertEquals("0", answer(app, "isSecure"));
		answer(app, "lockApp");
		assertEquals("1", answer(app, "isSecure"));
		app.exec("setTestSecureModeOff");
		assertEquals("0", answer(app, "isSecure"));
	}

	@Test
	public void secureModeIsRefusedDuringACall() throws Exception
	{
		StartedApp app = new StartedApp();
		app.activity.getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_CALL);
		// Refused during a call with message 2, and the plugin's flag stays off.
		assertEquals("2", error(app, "setTestSecureModeOn"));
		assertFalse(((ITSUI) app.plugin()).isSecureMode);
	}

	/**
	 * Pins the task and turns secure mode on, then advances the main looper two seconds so delayed
	 * work runs. It may turn secure mode off, then unpins and advances again, so the plugin can
	 * react to the mode change.
	 */
	private static void pinSecureThenUnpin(StartedApp app, boolean secureOffBeforeUnpin) throws Exception
	{
		ActivityManager activityManager = activityManager(app);
		shadowOf(activityManager).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED);
		answer(app, "setTestSecureModeOn");
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		if (secureOffBeforeUnpin)
			app.exec("setTestSecureModeOff");
		shadowOf(activityManager).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_NONE);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
	}

	@Test
	public void unpinningDuringSecureModeShowsTheReturnPage() throws Exception
	{
		StartedApp app = new StartedApp();
		pinSecureThenUnpin(app, false);
		// Unpinned while secure: the return page is shown and secure mode ends.
		assertEquals("file:///android_asset/www/return.html", app.page());
		assertFalse(((ITSUI) app.plugin()).isSecureMode);

		// Back on the launch page, unpinning with secure mode already off loads nothing new.
		app.exec("closeBrowser");
		pinSecureThenUnpin(app, true);
		assertEquals(LAUNCH_PAGE, app.page());
	}

	@Test
	public void removeDeviceAdminAnswersOk() throws Exception
	{
		StartedApp app = new StartedApp();
		shadowOf(application.getSystemService(DevicePolicyManager.class))
				.setDeviceOwner(new ComponentName(application, DeviceAdminReceiver.class));
		// Only the OK status is checked; the message is not.
		answer(app, "removeDeviceAdmin");
	}

	private static void grantAsked(StartedApp app, int... grantResults)
	{
		// Answers the activity's latest permission request with its own request code and
		// permissions, giving the results in the same order.
		ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
		app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grantResults);
	}

	@Test
	public void cameraPermissionIsAskedForAndAnswered() throws Exception
	{
		StartedApp app = new StartedApp();
		assertEquals("0", answer(app, "hasCameraPermission"));
		// The answer comes only after the permission result is delivered, so get is called after
		// grantAsked.
		StartedApp.Answer camera = app.exec("getCameraPermission");
		grantAsked(app, PackageManager.PERMISSION_GRANTED);
		assertEquals("1", camera.get().getMessage());

		// With the permission already held, both actions answer 1 at once.
		shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
		assertEquals("1", answer(app, "hasCameraPermission"));
		assertEquals("1", answer(app, "getCameraPermission"));
	}

	@Test
	public void recordPermissionsNeedEveryGrant() throws Exception
	{
		StartedApp app = new StartedApp();
		assertEquals("0", answer(app, "canRecord"));
		StartedApp.Answer record = app.exec("getRecord");
		// One denial out of the two requested permissions makes the whole answer 0.
		grantAsked(app, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
		assertEquals("0", record.get().getMessage());

		// With both the record and storage permissions held, every record check answers 1.
		shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertEquals("1", answer(app, "hasRecordPermission"));
		assertEquals("1", answer(app, "hasStoragePermission"));
		assertEquals("1", answer(app, "canRecord"));
		assertEquals("1", answer(app, "getRecord"));
	}

	@Test
	public void batteryLevelAndState() throws Exception
	{
		// Sent before the start. A level of 45 on a scale of 50 gives 45 * 100 / 50 = 90, and
		// charging gives state 2.
		StartedApp.battery(45, 50, BatteryManager.BATTERY_STATUS_CHARGING);
		StartedApp app = new StartedApp();
		assertEquals("90", answer(app, "getBatteryLevel"));
		assertEquals("2", answer(app, "getBatteryState"));

		// Each pair is a battery status and the state it should give. Unknown and unlisted (-1)
		// give 0, discharging and not charging give 1, and full gives 3.
		int[][] statesByStatus = {
				{BatteryManager.BATTERY_STATUS_UNKNOWN, 0},
				{BatteryManager.BATTERY_STATUS_DISCHARGING, 1},
				{BatteryManager.BATTERY_STATUS_NOT_CHARGING, 1},
				{BatteryManager.BATTERY_STATUS_FULL, 3},
				{-1, 0}};
		for (int[] statusAndState : statesByStatus)
		{
			// A new sticky broadcast reaches the registered receiver once the looper is idled, so
			// getBatteryState reads the new status.
			StartedApp.battery(10, 100, statusAndState[0]);
			ShadowLooper.idleMainLooper();
			assertEquals(String.valueOf(statusAndState[1]), answer(app, "getBatteryState"));
		}
	}

	@Test
	public void pushNotificationsAnswerAsWritten() throws Exception
	{
		StartedApp app = new StartedApp();
		// Registration answers an empty string, and unregistration answers OK.
		assertEquals("", answer(app, "registerPushNotifications"));
		assertEquals("OK", answer(app, "unregisterPushNotifications"));
	}

	@Test
	public void deviceNameAndType() throws Exception
	{
		// Manufacturer and model are joined with a space, and a device type of 3 is expected for
		// this build.
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("Tab 7");
		StartedApp app = new StartedApp();
		assertEquals("Acme Tab 7", answer(app, "getDeviceName"));
		assertEquals("3", answer(app, "getDeviceType"));
	}

	@Test
	public void getKeyboardLanguageGivesTheInputMethod() throws Exception
	{
		StartedApp app = new StartedApp();
		// The answer is the default input method's id exactly as written.
		Settings.Secure.putString(application.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.ime/.Ime");
		assertEquals("com.example.ime/.Ime", answer(app, "getKeyboardLanguage"));
	}

	/**
	 * Writes the default input method and sends the change broadcast, idling the looper so the
	 * plugin's receiver sees it.
	 */
	private void switchKeyboard(String id)
	{
		Settings.Secure.putString(application.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, id);
		application.sendBroadcast(new Intent("android.intent.action.INPUT_METHOD_CHANGED"));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void enforcedKeyboardSendsOtherKeyboardsAway() throws Exception
	{
		StartedApp app = new StartedApp();
		// The allowed list holds input method ids separated by commas.
		preferences(app).set("ITS_AllowedInputModes", "allowed/.Ime,second/.Ime");
		// A disallowed keyboard active when enforcement turns on sends the web view to
		// keyboard.html.
		switchKeyboard("other/.Ime");
		app.exec("enforceKeyboardLanguageOn");
		assertEquals("file:///android_asset/www/keyboard.html", app.page());

		app.exec("closeBrowser");
		// With an allowed keyboard nothing loads, but a later switch to a disallowed one does.
		switchKeyboard("second/.Ime");
		app.exec("enforceKeyboardLanguageOn");
		assertEquals(LAUNCH_PAGE, app.page());
		switchKeyboard("other/.Ime");
		assertEquals("file:///android_asset/www/keyboard.html", app.page());
	}

	@Test
	public void keyboardIsFreeAfterEnforcementOff() throws Exception
	{
		StartedApp app = new StartedApp();
		preferences(app).set("ITS_AllowedInputModes", "allowed/.Ime");
		switchKeyboard("allowed/.Ime");
		app.exec("enforceKeyboardLanguageOn");
		// Once enforcement is off, switching to a disallowed keyboard loads nothing.
		app.exec("enforceKeyboardLanguageOff");
		switchKeyboard("other/.Ime");
		assertEquals(LAUNCH_PAGE, app.page());
	}

	@Test
	public void isChromebookOnChromeOsOnly() throws Exception
	{
		StartedApp app = new StartedApp();
		// Either the device name or the system feature alone gives 1.
		assertEquals("0", answer(app, "isChromebook"));
		ShadowBuild.setDevice("eve_cheets");
		assertEquals("1", answer(app, "isChromebook"));
		// The device name is reset, so the feature is tested on its own.
		ShadowBuild.setDevice(Build.UNKNOWN);
		shadowOf(application.getPackageManager()).setSystemFeature("org.chromium.arc.device_management", true);
		assertEquals("1", answer(app, "isChromebook"));
	}

	@Test
	public void hasGboardWhenItIsInstalled() throws Exception
	{
		StartedApp app = new StartedApp();
		assertEquals("0", answer(app, "hasGboard"));
		// Installing a package with this name is enough for the answer to be 1.
		PackageInfo gboard = new PackageInfo();
		gboard.packageName = "com.google.android.inputmethod.latin";
		shadowOf(application.getPackageManager()).installPackage(gboard);
		assertEquals("1", answer(app, "hasGboard"));
	}

	@Test
	public void requestIntegrityIsNotImplemented() throws Exception
	{
		StartedApp app = new StartedApp();
		// Answers an error with this fixed message.
		assertEquals("App integrity request not implemented", error(app, "requestIntegrity"));
	}

	@Test
	public void unknownActionIsLeftToCordova() throws Exception
	{
		// execute answers false for an unknown name, which exec turns into null.
		assertNull(new StartedApp().exec("noSuchAction"));
	}
}
