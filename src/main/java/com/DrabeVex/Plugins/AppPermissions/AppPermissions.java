/*
 * Exposes two Cordova actions to the web layer. One reports whether notifications are enabled and
 * whether coarse location is granted. The other replies success and then opens the app's system
 * settings page. execute dispatches on the action name, and both handlers answer through the
 * callback with a JSON string that carries a success flag.
 */
package com.DrabeVex.Plugins.AppPermissions;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPermissions extends CordovaPlugin {
    static final String TAG = AppPermissions.class.getSimpleName();
    static final String ACTION_CHECK_PERMISSIONS = "checkPermissions";
    static final String ACTION_OPEN_SETTINGS = "openSettings";

    /**
     * Set in initialize, and used by both the permission check and the settings launch, so
     * initialize must run before either.
     */
    public Activity activity;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.activity = this.cordova.getActivity();
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
        boolean handled = true;
        if (ACTION_CHECK_PERMISSIONS.equals(action)) {
            this.checkPermissions(callbackContext);
        } else if(ACTION_OPEN_SETTINGS.equals(action)){
            this.openSettings(callbackContext);
        } else {
            // Returning false for any other action tells Cordova the plugin did not handle it, and
            // no callback is sent.
            handled = false;
        }
        return handled;
    }

    public void checkPermissions(CallbackContext callbackContext) {
        // Reads the app-wide notification setting, so the result follows whether the user has
        // turned this app's notifications off.
        boolean hasNotification = NotificationManagerCompat.from(cordova.getActivity().getApplicationContext()).areNotificationsEnabled();
        boolean hasLocation = false;
        // Only ACCESS_COARSE_LOCATION is tested, so the location flag covers that permission
        // alone.
        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            hasLocation = true;
        }
        // Info: response as JSON
        try {
            JSONObject resultJSON = new JSONObject();
            resultJSON.put("hasPermission_push", hasNotification);
            resultJSON.put("hasPermission_location", hasLocation);
            resultJSON.put("success", true);
            // The reply is serialized text rather than a JSON object, so the JavaScript side gets
            // a string such as
            // {"hasPermission_push":true,"hasPermission_location":false,"success":true} and must
            // parse it.
            callbackContext.success(resultJSON.toString());
        } catch(JSONException e) {
            // Info: as RAW string
            callbackContext.success(String.format("{\"success\":true,\"hasPermission_push\":%b,\"hasPermission_location\":%b}", hasNotification, hasLocation));
        }
    }

    public void openSettings(CallbackContext callbackContext) {
        // Info: compile result message
        String resultString = "{\"success\":true}";
        // If building the JSON fails, the literal above stays as the reply, so the callback always
        // gets a success payload.
        try {
            JSONObject resultJSON = new JSONObject();
            resultJSON.put("success", true);
            resultString = resultJSON.toString();
        } catch(JSONException e) {}

        // Info: execute callback
        callbackContext.success(resultString);

        // Info: open settings view of the app
        Intent intent = new Intent();

        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a URI of the form package:<this app's package name>, which the details screen
        // uses to pick the app.
        Uri uri = Uri.fromParts("package", activity.getPackageName() , null);
        intent.setData(uri);
        // NEW_TASK is needed because the intent is started from the application context rather
        // than an activity, and Android refuses such a launch without it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.getApplicationContext().startActivity(intent);
    }
}
