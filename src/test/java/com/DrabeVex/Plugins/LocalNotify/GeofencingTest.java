/*
 * Drives LocalNotification through PageBridge against a MainActivity launched under Robolectric.
 * It starts geofence monitoring, answers or skips the location permission request, and checks the
 * page's replies, the geofences held and stored, and the messages carried by the registered
 * PendingIntent. It then builds transition intents in the form GeofencingEvent reads and hands
 * them to GeofencingReceiver. These check the posted notifications, the per-interval throttling
 * and the tap intent, including after LocalNotification's instance is replaced.
 */
package com.DrabeVex.Plugins.LocalNotify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.DrabeVex.p179e.MainActivity;
import com.DrabeVex.p179e.PageBridge;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GeofencingTest {

    // Two notifications: one arriving at either of two circles, one leaving a circle, interval 0
    private static final String ARGS = new JSONArray().put("{\"notifications\":["
            + "{\"id\":\"1\",\"message\":\"Welcome\",\"interval\":\"3600\",\"trigger\":\"arriving\",\"locations\":{\"circle\":["
            + "{\"lat\":\"52.5\",\"lng\":\"13.4\",\"circleRadius\":\"100\"},{\"lat\":\"48.1\",\"lng\":\"11.6\",\"circleRadius\":\"200\"}]}},"
            + "{\"id\":\"2\",\"message\":\"Goodbye\",\"interval\":\"0\",\"trigger\":\"leaving\",\"locations\":{\"circle\":["
            + "{\"lat\":\"50.1\",\"lng\":\"8.7\",\"circleRadius\":\"150\"}]}}]}").toString();

    private MainActivity activity;
    private PageBridge page;

    @Before
    public void launch() throws Exception {
        // The activity must exist first, because PageBridge reaches the bridge through the static
        // MainActivity.webview.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        page = new PageBridge();
    }

    // What Google Play services sends to the registered PendingIntent on a transition
    private Intent transition(int type, String requestId) {
        // Finds the PendingIntent the registerer made, with the same component and request code 0;
        // FLAG_NO_CREATE returns it without making a new one. getSavedIntent recovers its intent,
        // including the geofenceMessages extra.
        Intent registered = shadowOf(PendingIntent.getService(activity, 0, new Intent(activity, GeofencingReceiver.class),
                PendingIntent.FLAG_NO_CREATE)).getSavedIntent();
        // The receiver reads only the request id and the transition, so the region and expiry here
        // are arbitrary.
        Geofence geofence = new Geofence.Builder().setRequestId(requestId).setCircularRegion(52.5, 13.4, 100)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(type).build();
        ArrayList<byte[]> geofences = new ArrayList<byte[]>();
        // The geofence goes in as serialized bytes in a list, under the extra keys this test uses
        // for GeofencingEvent.fromIntent to parse.
        geofences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) geofence));
        return new Intent(registered)
                .putExtra("com.google.android.location.intent.extra.transition", type)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
    }

    @Test
    public void startMonitoringAsksForLocationThenStoresAndRegistersTheGeofences() throws Exception {
        // The action waits for the permission answer, so nothing reaches the page yet and only
        // fine location is requested.
        assertEquals("", page.exec("LocalNotification", "startMonitoringNotifications", "geo", ARGS));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        // "S01" is an OK result whose callback is not kept.
        assertTrue(page.received().contains("S01 geo sOK"));
        String geofences = LocalNotification.getInstance().geofenceStore.toString();
        // Each circle becomes its own region, with an id made of the notification id followed by
        // the circle index. Notification 1's two circles become 10 and 11, and notification 2's
        // circle becomes 20. The transitions are 1 (enter) and 2 (exit), from the trigger.
        assertTrue(geofences.contains("id:10 transitions:1 ") && geofences.contains("id:11 transitions:1 ")
                && geofences.contains("id:20 transitions:2 "));
        SharedPreferences stored = activity.getSharedPreferences("GeofenceData", Context.MODE_PRIVATE);
        // Each notification is stored under "geofence_" plus its id, with the interval turned from
        // text into a number and "last" starting at 0.
        assertEquals("{\"id\":\"1\",\"message\":\"Welcome\",\"interval\":3600,\"last\":0}", stored.getString("geofence_1", null));
        // An interval of 0 is stored as 86400.
        assertEquals("{\"id\":\"2\",\"message\":\"Goodbye\",\"interval\":86400,\"last\":0}", stored.getString("geofence_2", null));
        // The messages extra maps each region id to its notification id, and carries only that id.
        assertEquals(new JSONObject("{\"10\":{\"id\":\"1\"},\"11\":{\"id\":\"1\"},\"20\":{\"id\":\"2\"}}").toString(),
                transition(Geofence.GEOFENCE_TRANSITION_ENTER, "10").getStringExtra("geofenceMessages"));
    }

    @Test
    public void aDeniedLocationPermissionAndAnUnknownActionAnswerWithErrors() throws Exception {
        page.exec("LocalNotification", "startMonitoringNotifications", "geo", ARGS);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});

        // A denial answers "F09", an error result, with the text "Permission Denied".
        assertTrue(page.received().contains("F09 geo sPermission Denied"));
        // "F07" is Cordova's invalid-action status, returned straight away by exec.
        assertTrue(page.exec("LocalNotification", "stopMonitoringNotifications", "stop", "[]").contains("F07 stop "));
    }

    @Test
    public void aTransitionPostsANotificationOncePerIntervalAndTellsThePage() throws Exception {
        // The permission is granted up front, so no request needs answering before the geofences
        // are registered.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        page.exec("LocalNotification", "startMonitoringNotifications", "geo", ARGS);
        // Calling onHandleIntent directly runs each transition synchronously, in order.
        GeofencingReceiver receiver = Robolectric.setupService(GeofencingReceiver.class);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        receiver.onHandleIntent(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "11"));
        // notification 1 again, through its other circle, within its interval: nothing more
        receiver.onHandleIntent(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "10"));
        // Notification 2 has interval 0 as input and posts on its exit.
        receiver.onHandleIntent(transition(Geofence.GEOFENCE_TRANSITION_EXIT, "20"));

        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        // Only 11 and 20 are posted, because entering 10 comes within notification 1's 3600
        // interval after 11.
        assertEquals(2, posted.size());
        // The notification is posted under the id of the region that fired (11), not the
        // notification id.
        Notification welcome = shadowOf(notifications).getNotification(11);
        assertEquals("p179e", welcome.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Welcome", welcome.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A tap opens MainActivity with the message and the notification id as extras.
        Intent tap = shadowOf(welcome.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Welcome", tap.getStringExtra("geofenceMessage"));
        assertEquals("1", tap.getStringExtra("geofenceId"));
        assertEquals("Goodbye", shadowOf(notifications).getNotification(20).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The page gets the notification id "1", not the region id, with is_launch false.
        assertTrue(page.received().contains(PageBridge.geofenceEvent(false, "1")));
    }

    @Test
    public void aTransitionInANewProcessStillPostsANotificationThatOpensTheApp() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        page.exec("LocalNotification", "startMonitoringNotifications", "geo", ARGS);
        // Play services starts the receiver in a new process, where no plugin has been initialised
        LocalNotification.instance = new LocalNotification();

        // After the replacement, the exit must still post notification 20 with a working tap
        // intent.
        Robolectric.setupService(GeofencingReceiver.class).onHandleIntent(transition(Geofence.GEOFENCE_TRANSITION_EXIT, "20"));

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(notifications).getNotification(20).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("2", tap.getStringExtra("geofenceId"));
    }
}
