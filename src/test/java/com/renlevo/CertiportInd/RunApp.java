/*
 * Runs the app once from the command line under Robolectric, printing what it answers. It sets the
 * battery broadcast from a system property, starts the activity, and sends each listed action to
 * the plugin as the page would. After each action it prints the answer's status and message, then
 * the current page. All actions run in order against one started app, so each one sees the state
 * left by those before it.
 */
package com.renlevo.CertiportInd;

import android.os.BatteryManager;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does Android's part (here Robolectric's) and the page's part, and prints what the app
 * answers. -Dbattery=level,scale,status sets the device's battery; -Dactions lists the actions to
 * send, separated by ';', each optionally followed by a space and its JSON array of arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp
{
    @Test
    public void run() throws Exception
    {
        // Defaults to 80 of 100 and discharging. The property must hold three comma-separated
        // integers, or parsing throws.
        String[] battery = System.getProperty("battery", "80,100," + BatteryManager.BATTERY_STATUS_DISCHARGING).split(",");
        // Sent before the start: the broadcast is sticky, so the plugin's receiver gets it when it
        // registers.
        StartedApp.battery(Integer.parseInt(battery[0].trim()), Integer.parseInt(battery[1].trim()), Integer.parseInt(battery[2].trim()));

        StartedApp app = new StartedApp();
        System.out.println("page: " + app.page());

        // An unset property gives one empty line, and the empty-action check below skips it. Empty
        // segments, such as after a trailing ';', are skipped the same way.
        for (String line : System.getProperty("actions", "").split(";"))
        {
            // Splits at the first space only, so the JSON arguments may themselves contain spaces,
            // e.g. "goToAltUrl []".
            String[] actionAndArgs = line.trim().split(" ", 2);
            if (actionAndArgs[0].isEmpty())
                continue;
            StartedApp.Answer answer = app.exec(actionAndArgs[0],
                    new JSONArray(actionAndArgs.length > 1 ? actionAndArgs[1] : "[]"));
            // get waits up to two seconds for an answer sent later or from another thread.
            PluginResult result = answer == null ? null : answer.get();
            // The status is stored as an ordinal, so it is turned back into its enum name for
            // printing.
            System.out.println(actionAndArgs[0] + ": " + (answer == null ? "unknown action"
                    : result == null ? "no answer"
                    : PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage()));
            System.out.println("page: " + app.page());
        }
    }
}
