/*
 * Reacts to geofence enter and exit transitions by posting a local notification for each
 * triggering fence, at most once per stored interval. For each fence it looks up the message data
 * in a JSON extra on the intent. It then reads and updates a per-fence record in the
 * "GeofenceData" shared preferences, the same records LocalNotification writes at registration.
 * Next it tells the running plugin activity through reflection. Finally it builds a notification
 * whose tap reopens the app with the fence id and message.
 */
package com.DrabeVex.Plugins.LocalNotify;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofencingReceiver extends ReceiveGeofenceTransitionIntentService {

    @Override
    protected void onEnteredGeofences(String[] requestIds, Intent intent) {
        Log.d(GeofencingReceiver.class.getName(), "onEnter");
        // Each request id is handled on its own, so a JSON error for one fence is logged and the
        // rest are still processed.
        for (String requestId : requestIds) {
            try {
                displayNotification(requestId, intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onExitedGeofences(String[] requestIds, Intent intent) {
        Log.d(GeofencingReceiver.class.getName(), "onExit");
        // Exit transitions take the same path as entries. Which transition a fence reports is
        // fixed when it is registered.
        for (String requestId : requestIds) {
            try {
                displayNotification(requestId, intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * The id is the geofence request id. It keys the geofenceMessages extra, and, parsed as an
     * int, it is both the notification id and the PendingIntent request code, so a repeat for the
     * same fence replaces its earlier notification.
     */
    public void displayNotification(String id, Intent intent) throws JSONException {

        //check if geofence location has been visited in last X time
        SharedPreferences preferences =  getSharedPreferences("GeofenceData", MODE_PRIVATE);
        SharedPreferences.Editor pref_editor = preferences.edit();
        String msg = null;
        String pushID = null;

        // In seconds, matching the units of the stored interval and last fields.
        long unixTime = System.currentTimeMillis() / 1000L;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("geofenceMessages")) {


                JSONObject geoMessages = new JSONObject(extras.getString("geofenceMessages"));
                // Each per-circle request id maps to an object whose "id" is the notification id
                // shared by all circles of one notification.
                JSONObject geoData = geoMessages.getJSONObject(id);


                pushID = geoData.getString("id");

                String geokey = "geofence_" + pushID;
                // With no stored record, the default has an empty message, a one-day interval of
                // 86400 s and last 0, so the first trigger passes the throttle.
                JSONObject geofenceData = new JSONObject(
                        preferences.getString(geokey, "{\"id\":\""+pushID+"\",\"message\":\"\",\"interval\":\"86400\",\"last\":\"0\"}")
                );
                msg = geofenceData.getString("message");
                long interval = Long.parseLong(geofenceData.getString("interval"),10);
                long last = Long.parseLong(geofenceData.getString("last"),10);

                // Throttle example: with last 1000 and interval 86400, a trigger at 50000 gives
                // 49000 < 86400, so it returns with no notification and no state change. At 90000
                // the gap is 89000, so it proceeds and records 90000.
                if (unixTime - last < interval) return;
                last = unixTime;

                geofenceData.put("last", last);
                pref_editor.putString(geokey, geofenceData.toString());
                // apply writes to disk asynchronously, but the in-memory preferences hold the new
                // last at once, so a following trigger in this process is throttled.
                pref_editor.apply();

                //Changes extras to include pushid
                extras.putString("geofenceMessages", geoMessages.toString());
                extras.putString("geofenceId", pushID);
                try {
                    Class[] args = {String.class};
                    Class c = LocalNotification.getInstance().ctx.getClass();
                    Method m = c.getDeclaredMethod("geofenceNotifyUser", args);
                    // Calls geofenceNotifyUser(String) on the plugin's activity if one exists. Any
                    // failure, such as a null activity or a class without that method, is
                    // swallowed so the notification is still posted.
                    m.invoke(LocalNotification.getInstance().ctx, pushID);
                } catch (Exception e) {}
            }
        }

        // In a new process the plugin is not initialised: the app's launcher activity is opened then
        Activity ctx = LocalNotification.getInstance().ctx;
        Intent resultIntent = ctx != null ? new Intent(this, ctx.getClass()) : getPackageManager().getLaunchIntentForPackage(getPackageName());
        // SINGLE_TOP lets a tap hand the extras to an instance already at the top instead of
        // stacking a new one.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        resultIntent.setAction("android.intent.action.MAIN");
        resultIntent.addCategory("android.intent.category.LAUNCHER");

        // If the extras lacked geofenceMessages, msg and pushID are still null here and the
        // notification is posted with no text.
        resultIntent.putExtra("geofenceMessage", msg);
        resultIntent.putExtra("geofenceId", pushID);

        int stringId = getApplicationContext().getApplicationInfo().labelRes;
        // The title and small icon come from the application's own label and icon.
        String appname = getApplicationContext().getString(stringId);
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(getApplicationContext().getApplicationInfo().icon)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setContentTitle(appname)
                .setContentText(msg)
                .setSound(uri)
                .setAutoCancel(true);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
        // request code, so a tap carries the latest message for that fence.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, Integer.parseInt(id) , resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(Integer.parseInt(id), mBuilder.build());
    }

    @Override
    protected void onError(int errorCode) {
        // Only logs the code. No notification is posted on error.
        Log.e(GeofencingReceiver.class.getName(), "Error: " + errorCode);
    }
}
