/*
 * Checks MainActivity through PageBridge. It covers the page and interface it loads, and the
 * queuing of URLs and JSON sent before a receiver registers. It also covers delivery to every
 * registered callback, alerts and geofence events pushed as pending actions, and a geofence event
 * held while the app is in the background and sent with the next intent. It also checks that a
 * restart sends one pause and one resume, and that the static helpers handle extras and bundles.
 */
package com.DrabeVex.p179e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup runs create, start and resume, and sets the static MainActivity.webview again on each
     * launch.
     */
    private static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Counts occurrences: the limit -1 keeps trailing empty pieces, so a match at the end still
     * counts. For count("abab", "ab") the split gives three empty pieces, which gives 2.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void launchLoadsThePageWithTheEventInterfaceAndFullTextZoom() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();

        assertEquals("file:///android_asset/www/index.html", shadowOf(MainActivity.webview).getLastLoadedUrl());
        assertSame(activity, shadowOf(MainActivity.webview).getJavascriptInterface("Event"));
        // Text zoom is fixed at 100 regardless of the device font scale.
        assertEquals(100, MainActivity.webview.getSettings().getTextZoom());
    }

    @Test
    public void aUrlIsQueuedUntilAJsonReceiverRegistersAndSentStraightOnAfterwards() throws Exception {
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("p179e:first")));
        PageBridge page = new PageBridge();

        // The launch URL was queued because no receiver existed; registering delivers it as a
        // "url.open" event from "AndroidApp".
        assertTrue(page.exec("RunJavascriptPlugin", "registerJsonReceiver", "json", "[]").contains(
                "S11 json s{\"id\":\"AndroidApp\",\"event\":\"url.open\",\"data\":{\"url\":\"p179e:first\"}}"));

        // With a receiver registered, a new URL reaches the page straight away.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("p179e:second")));
        assertTrue(page.received().contains("\"data\":{\"url\":\"p179e:second\"}"));
    }

    @Test
    public void aGeofenceNotificationIntentSendsTheGeofenceEvent() throws Exception {
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        PageBridge page = new PageBridge();

        // An intent carrying these extras sends the event with is_launch true.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("geofenceMessage", "Welcome").putExtra("geofenceId", "7"));

        assertTrue(page.received().contains(PageBridge.geofenceEvent(true, "7")));
    }

    @Test
    public void messagesSentBeforeAndAfterThePluginLoadsReachEveryRegisteredCallback() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        // Sent before any receiver exists, so it is queued; sendJson wraps it as a "sendJson"
        // event.
        activity.sendJson("{\"n\":1}");
        activity.sendJsonObject(new JSONObject("{\"n\":2}"));
        // A JavaScript object goes only to the executor callback, not to JSON receivers.
        activity.sendJavascriptObject(new JSONObject("{\"js\":1}"));
        PageBridge page = new PageBridge();

        String received = page.exec("RunJavascriptPlugin", "registerJsonReceiver", "json", "[]")
                + page.exec("RunJavascriptPlugin", "registerJavascriptExecutor", "js", "[]");
        assertTrue(received.contains("S11 json s{\"id\":\"AndroidApp\",\"event\":\"sendJson\",\"data\":{\"n\":1}}"));
        assertTrue(received.contains("S11 json s{\"n\":2}"));
        assertTrue(received.contains("S11 js s{\"js\":1}"));

        // A second receiver makes every later JSON object go to both callbacks.
        page.exec("RunJavascriptPlugin", "registerJsonReceiver", "json2", "[]");
        activity.sendJsonObject(new JSONObject("{\"n\":3}"));
        activity.sendJavascriptObject(new JSONObject("{\"js\":2}"));
        received = page.received();
        assertTrue(received.contains("S11 json s{\"n\":3}"));
        assertTrue(received.contains("S11 json2 s{\"n\":3}"));
        assertTrue(received.contains("S11 js s{\"js\":2}"));
    }

    @Test
    public void sendJsonDropsAStringThatIsNotAJsonObject() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        PageBridge page = new PageBridge();
        page.exec("RunJavascriptPlugin", "registerJsonReceiver", "json", "[]");

        activity.sendJson("not json");

        // Text that is not a JSON object is dropped, so nothing at all reaches the page.
        assertEquals("", page.received());
    }

    @Test
    public void notifyUserHasThePageRunTheAlertOnce() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        PageBridge page = new PageBridge();

        activity.notifyUser("Hello");

        String received = page.received();
        // The alert call is JSON-quoted and pushed onto app_pendingActions exactly once, followed
        // by processAppPendingActions.
        assertEquals(1, count(received, "app_pendingActions.push("
                + JSONObject.quote("window.plugins.LocalNotification.alert(\"Hello\")") + ");"));
        assertTrue(received.endsWith("processAppPendingActions();"));
    }

    @Test
    public void geofenceNotifyUserSendsInTheForegroundAndKeepsThePayloadOutsideIt() throws Exception {
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        PageBridge page = new PageBridge();

        controller.get().geofenceNotifyUser("7");
        // In the foreground, the event goes out at once with is_launch false.
        assertTrue(page.received().contains(PageBridge.geofenceEvent(false, "7")));

        controller.pause().stop();
        assertFalse(MainActivity.isInForeground);
        controller.get().geofenceNotifyUser("8");
        // In the background, nothing is sent, and the id is held.
        assertEquals("", page.received());

        controller.restart().resume();
        assertTrue(MainActivity.isInForeground);
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        // The held id 8 goes out with the next intent, marked is_launch true.
        assertTrue(page.received().contains(PageBridge.geofenceEvent(true, "8")));
    }

    @Test
    public void aRestartSendsThePageNoExtraPause() throws Exception {
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        PageBridge page = new PageBridge();
        // The message channel must be registered for pause and resume to reach the page.
        page.exec("CoreAndroid", "messageChannel", "channel", "[]");

        controller.pause().stop().restart().resume();

        String received = page.received();
        // Pause and resume reach the page once each, even with stop and restart in between.
        assertEquals(1, count(received, "{\"action\":\"pause\"}"));
        assertEquals(1, count(received, "{\"action\":\"resume\"}"));
    }

    @Test
    public void helpersGiveThePushExtrasAndTheBundleAsText() {
        Map<String, String> data = new HashMap<String, String>();
        // Without an "extras" key the result is an empty object; with one, its text is parsed as
        // JSON.
        assertEquals("{}", MainActivity.getJsonForExtras(data).toString());
        data.put("extras", "{\"a\":1}");
        assertEquals("{\"a\":1}", MainActivity.getJsonForExtras(data).toString());

        Bundle bundle = new Bundle();
        bundle.putString("k", "v");
        assertEquals("Bundle{ k => v; }Bundle", MainActivity.bundle2string(bundle));
        // A null bundle gives null rather than text.
        assertNull(MainActivity.bundle2string(null));
    }
}
