/*
 * Cordova plugin that turns a JSON list of notifications into Google Play Services geofences and
 * hands them to a registerer. execute stores the callback and arguments, then either requests fine
 * location if it is missing or starts monitoring at once. When permission was requested, the
 * permission result resumes from those stored values. parseGeofenceList writes one throttle record
 * per notification into the "GeofenceData" preferences that GeofencingReceiver reads later. It
 * also builds one geofence per circle and a map from request id to notification id. The static
 * instance lets the receiver reach the current plugin and its activity.
 */
package com.DrabeVex.Plugins.LocalNotify;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotification extends CordovaPlugin implements GeofencingRegistererCallbacks{
    static final String TAG = LocalNotification.class.getSimpleName();
    /**
     * Starts as a bare object with a null ctx until Cordova calls initialize, which replaces it.
     * Code that runs before that, such as the receiver in a fresh process, sees no activity.
     */
    static LocalNotification instance = new LocalNotification();
    /**
     * Holds the callback from the latest execute call, and fenceData below holds its arguments.
     * onRequestPermissionResult resumes with these, so a second call before the permission answer
     * overwrites the first.
     */
    public CallbackContext callback;
    public final static String ACTION = "registerCallback";
    public Activity ctx;

    /**
     * Built by parseGeofenceList: maps each request id (notification id plus circle index) to an
     * object holding the notification id.
     */
    public JSONObject geofenceMessages;
    public JSONArray fenceData;
    public ArrayList<Geofence> geofenceStore;

    public static final int LOCATION_REQ = 0;
    public static final String FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    public static LocalNotification getInstance(){
        return instance;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.ctx = this.cordova.getActivity();
        instance = this;
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
        boolean handled = true;
        callback = callbackContext;
        fenceData = data;

        if (action.equals("startMonitoringNotifications")){
            String permission = FINE_LOCATION;
            if(cordova.hasPermission(permission) == false){
                // Monitoring then continues in onRequestPermissionResult, which replies on the
                // stored callback.
                cordova.requestPermission(this,LOCATION_REQ,permission);
            }
            else{
                startMonitoringRegions(data, callbackContext);
            }
        }else {
            Log.d(TAG, "Invalid action: " + action + " passed");
            // Unknown actions return false and send nothing on the callback.
            handled = false;
        }

        return handled;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String permissions[], int[] grantResults) throws JSONException{
        // A single denial fails the whole request with an error result. An empty grantResults
        // array skips the loop and proceeds as if granted.
        for(int r:grantResults)
        {
            // Check if user has denied the permission
            if(r == PackageManager.PERMISSION_DENIED)
            {
                callback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Permission Denied"));
                return;
            }
        }

        switch(requestCode)
        {
            case LOCATION_REQ:
                startMonitoringRegions(fenceData, callback);
                break;
        }

    }

    public void startMonitoringRegions(JSONArray data, CallbackContext callbackContext){
        PluginResult.Status status = PluginResult.Status.OK;

        // Any JSONException, including a missing input field, becomes a JSON_EXCEPTION result.
        // Otherwise OK is sent once registration has been requested, not when it completes.
        try{
            parseGeofenceList(data);

            Log.d("Geofencing", "Registering geofences");
            // A new registerer is created on every call, with this plugin as its callback target.
            GeofencingRegisterer geofencing = new GeofencingRegisterer(ctx);
            geofencing.setGeofencingCallback(this);
            geofencing.registerGeofences(parseGeofenceList(data),geofenceMessages);
        }
        catch(JSONException e){
            Log.d("Geofencing", "Registering geofences FAILED");
            status = PluginResult.Status.JSON_EXCEPTION;
            e.printStackTrace();
        }

        PluginResult result = new PluginResult(status);
        // Exactly one result is sent per call.
        callbackContext.sendPluginResult(result);
    }

    /**
     * Expects data[0] to be a JSON string holding a "notifications" array. Each entry needs
     * message, id, interval, trigger and locations.circle, and each circle needs circleRadius, lat
     * and lng. A missing field throws and stops the parse, but records already committed for
     * earlier entries stay stored.
     */
    public ArrayList<Geofence> parseGeofenceList(JSONArray data) throws JSONException{

        SharedPreferences preferences =  ctx.getSharedPreferences("GeofenceData", Context.MODE_PRIVATE);
        SharedPreferences.Editor pref_editor = preferences.edit();

        // Both are reset on every parse, so only the fences of the latest call are returned.
        geofenceMessages = new JSONObject();
        geofenceStore = new ArrayList<Geofence>();

        JSONObject opt = new JSONObject(data.getString(0));
        JSONArray notifications = opt.getJSONArray("notifications");

        for (int i = 0; i < notifications.length(); i++) {
            JSONObject obj = notifications.getJSONObject(i);
            String message = obj.getString("message");
            String id = obj.getString("id");

            String geokey = "geofence_" + id;

            // The interval is in seconds, and 0 means the one-day default of 86400.
            long interval = Long.parseLong(obj.getString("interval"),10);
            long last = 0L;
            if (interval == 0){
                interval = 86400L;
            }

            JSONObject geoData = new JSONObject();
            geoData.put("id", id);

            // Reading any existing record keeps its last trigger time, so re-registering does not
            // reset the throttle. For example, a stored last of 50000 is carried over while
            // message and interval take the new values.
            String geoDataStoredString = preferences.getString(geokey, "{\"id\":\"\",\"message\":\"\",\"interval\":\"86400\",\"last\":\"0\"}");
            JSONObject geoDataStored = new JSONObject(geoDataStoredString);

            // These reads only check the stored record: a malformed one throws here and aborts the
            // parse.
            geoDataStored.getString("message");
            Long.parseLong(geoDataStored.getString("interval"));
            long stored_last = Long.parseLong(geoDataStored.getString("last"));
            if (stored_last != 0){
                last = stored_last;
            }

            geoDataStored.put("id", id);
            geoDataStored.put("message", message);
            geoDataStored.put("interval", interval);
            geoDataStored.put("last", last);

            pref_editor.putString(geokey, geoDataStored.toString());
            // commit writes synchronously once per notification, so the record is on disk before
            // the next entry is parsed.
            pref_editor.commit();

            JSONObject locations = obj.getJSONObject("locations");
            JSONArray circles = locations.getJSONArray("circle");

            int geofence_trigger;
            String trigger = obj.getString("trigger");
            // Any trigger value other than "arriving" makes an exit fence.
            if (trigger.equals("arriving")) {
                geofence_trigger = Geofence.GEOFENCE_TRANSITION_ENTER;
            }else{
                geofence_trigger = Geofence.GEOFENCE_TRANSITION_EXIT;
            }


            // An entry with no circles still saves its record but adds no fence.
            if (circles.length() > 0){
                for (int j = 0; j < circles.length(); j++) {
                    // Request ids are the notification id with the circle index appended as text.
                    // For example, id "7" with two circles gives "70" and "71", and both point to
                    // the same geoData.
                    geofenceMessages.put(id+j, geoData);

                    JSONObject c_obj = circles.getJSONObject(j);
                    float radius = Float.parseFloat(c_obj.getString("circleRadius"));
                    float lat = Float.parseFloat(c_obj.getString("lat"));
                    float lng = Float.parseFloat(c_obj.getString("lng"));
                    // The fences never expire and fire only for the chosen transition.
                    geofenceStore.add(
                            new Geofence.Builder()
                                    .setRequestId(id+j)
                                    .setCircularRegion(
                                            lat,
                                            lng,
                                            radius
                                    )
                                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                    .setTransitionTypes(geofence_trigger)
                                    .build());
                }
            }
        }

        Log.d("GEO", geofenceStore.toString());
        return geofenceStore;
    }

    /**
     * Connection events from the registerer are ignored here.
     */
    @Override
    public void onApiClientConnected() {

    }

    @Override
    public void onApiClientSuspended() {

    }

    @Override
    public void onApiClientConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onGeofencesRegisteredSuccessful() {
        // Only logs. The JavaScript callback already got its result in startMonitoringRegions.
        Log.v(TAG, "Geofences Registered");
    }

    public void sendResultBack(String msg, String setupDataString){
    }
}
