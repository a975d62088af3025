/*
 * Calls the AppPermissions and SmsPlugin actions through PageBridge after launching MainActivity.
 * It checks each reply in Cordova's encoding and its effect on Android: the permission flags, the
 * settings activity started, and the SMS sent. Unknown actions answer "F07", and a missing SMS
 * argument answers "F08".
 */
package com.DrabeVex.Plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.SmsManager;

import com.DrabeVex.p179e.MainActivity;
import com.DrabeVex.p179e.PageBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    private Application application;
    private PageBridge page;

    @Before
    public void launch() throws Exception {
        application = RuntimeEnvironment.getApplication();
        // Launching the activity sets the static webview that PageBridge reads.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        page = new PageBridge();
    }

    @Test
    public void checkPermissionsReportsPushAndLocation() throws Exception {
        // Only coarse location is granted, yet location reports true, and push reports true with
        // no grant at all.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        assertTrue(page.exec("AppPermissions", "checkPermissions", "check", "[]").contains(
                "S01 check s{\"hasPermission_push\":true,\"hasPermission_location\":true,\"success\":true}"));
    }

    @Test
    public void openSettingsAnswersThenStartsTheAppDetailsScreen() throws Exception {
        // Android 9 and later refuse an activity started from outside one without a new task
        application.getApplicationInfo().targetSdkVersion = 28;
        assertTrue(page.exec("AppPermissions", "openSettings", "settings", "[]").contains("S01 settings s{\"success\":true}"));

        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The data is a package URI built from the application id.
        assertEquals("package:com.DrabeVex.p179e", started.getDataString());
    }

    @Test
    public void sendSmsSendsTheMessageToEachNumberOfTheList() throws Exception {
        // Both numbers come in one comma-separated string.
        assertTrue(page.exec("SmsPlugin", "SendSMS", "sms", "[\"555-1, 555-2\",\"Hi\"]").contains("S01 sms sOK"));

        ShadowSmsManager.TextSmsParams last = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The last message sent went to the second number, with the space after the comma gone.
        assertEquals("555-2", last.getDestinationAddress());
        assertEquals("Hi", last.getText());
    }

    @Test
    public void sendSmsAnswersAMissingArgumentAndAnUnknownAction() throws Exception {
        // A single argument, without the message, answers "F08", Cordova's JSON-exception status.
        assertTrue(page.exec("SmsPlugin", "SendSMS", "sms", "[\"555-1\"]").contains("F08 sms "));
        // SendMMS is no action of this plugin, so it answers "F07".
        assertTrue(page.exec("SmsPlugin", "SendMMS", "mms", "[\"555-1\",\"Hi\"]").contains("F07 mms "));
    }
}
