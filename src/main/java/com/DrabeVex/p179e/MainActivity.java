package com.DrabeVex.p179e;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity {

    /**
     * Set in the constructor, so it points at the most recently constructed activity.
     */
    private static MainActivity instance = null;
    public static String launch_type;
    public static String launch_notification;
    public static String native_action_type = "standard";
    public static boolean native_action_is_launch = true;
    public static JSONObject native_action_payload = new JSONObject();
    public static boolean isInForeground = false;
    public static WebView webview = null;
    public static boolean runJsPluginLoaded = false;
    /**
     * Hold messages sent before the plugin is loaded; set to null once handed to the plugin, after
     * which callers must post directly.
     */
    public static ArrayList<JSONObject> jsQueue = null;
    public static ArrayList<JSONObject> jsonQueue = null;

    public MainActivity() {
        instance = this;
    }

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Variable defaults
        runJsPluginLoaded = false;
        // Queues are created before super.onCreate so sends made during startup have somewhere to
        // go.
        jsQueue = new ArrayList<JSONObject>();
        jsonQueue = new ArrayList<JSONObject>();

        super.onCreate(savedInstanceState);

        // Set foreground variable
        isInForeground = true;

        // Launch the Webview
        super.init();

        // Enable a pointer to the Webview
        webview = (WebView) this.appView.getEngine().getView();

        // Add the javascript interface
        webview.addJavascriptInterface(this, "Event");

        // Keep text zoom at 100%
        webview.getSettings().setTextZoom(100);

        // Load the App View
        loadUrl(launchUrl);

        // Reset pendingActions
        sendJavascript("app_pendingActions=[];");

        // Reset states for launch notification/url handling
        native_action_type = "standard";
        // The launch intent is reported as a launch; geofenceNotifyUser clears this flag for
        // events that arrive while in the foreground.
        native_action_is_launch = true;
        native_action_payload = new JSONObject();

        Intent intent = getIntent();
        if (intent != null) {
            setIntent(intent);

            // Handle the intent this app was opened with
            processIntentData();
        }
    }

	@Override
	protected void onNewIntent(Intent intent) {

        // An intent delivered to a running activity is still reported with is_launch true.
        native_action_is_launch = true;

		super.onNewIntent(intent);

		setIntent(intent);

        processIntentData();

	}

    private void processIntentData() {

        Intent intent = getIntent();

        Bundle extras = intent.getExtras();

        // Check for geofence notification
        if(extras != null && extras.containsKey("geofenceMessage")) {

            native_action_type = "geofence_notification";

            JSONObject extrasObj = new JSONObject();
            try {
                extrasObj.put("notification_region_id", extras.getString("geofenceId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            native_action_payload = extrasObj;
        }

        // Check for intent url
        Uri data = intent.getData();

        // Send the launch event to the JS side
        sendFrameworkNativeEvent();

        if(data != null) {

            JSONObject json = new JSONObject();
            JSONObject urlJson = new JSONObject();
            try {
                urlJson.put("url", data.toString());
                json.put("id", "AndroidApp");
                json.put("event", "url.open");
                json.put("data", urlJson);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.v("MainActivity", "JSON exception!");
                Log.v("MainActivity", e.getMessage());
                // On a JSON error the url.open event is not sent.
                return;
            }
            // Send the url open event
            sendJsonObject(json);
        }
    }

    /**
     * Returns null for a null bundle; otherwise each entry renders as " key => value;".
     */
    public static String bundle2string(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        String string = "Bundle{";
        for (String key : bundle.keySet()) {
            string += " " + key + " => " + bundle.get(key) + ";";
        }
        string += " }Bundle";
        return string;
    }

    public void notifyUser(final String msg) {
        final String js = String.format("window.plugins.LocalNotification.alert(%s)", JSONObject.quote(msg));
        sendJavascript("app_pendingActions.push(" + JSONObject.quote(js) + ");");
        sendJavascript("processAppPendingActions();");
    }

    public void geofenceNotifyUser(final String id) {
        native_action_type = "geofence_notification";

        JSONObject extrasObj = new JSONObject();
        try {
            extrasObj.put("notification_region_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        native_action_payload = extrasObj;

        // Outside the foreground the payload is kept and sent by the next processIntentData call.
        if( isInForeground ) {
            native_action_is_launch = false;
            sendFrameworkNativeEvent();
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        isInForeground = true;
    }

    // Set foreground variable
    @Override
    public void onStart() {
        super.onStart();
        isInForeground = true;
    }

    // Set foreground variable
    @Override
    public void onPause()
    {
        super.onPause();

        isInForeground = false;
    }

    // Set foreground variable
    @Override
    public void onRestart()
    {
        isInForeground = true;
        super.onRestart();
    }

    // Set foreground variable
    @Override
    public void onStop() {
        super.onStop();
        isInForeground = false;
    }

    // This is called by the RunJavascriptPlugin to notify MainActivity
    // when the plugin is loaded; hands the queued messages over to it, synchronized with the
    // senders so that none adds to a queue while it is handed over
    public synchronized void setRunJsPluginLoaded() {
        // Only the first call hands over the queues; the lists are then owned by the plugin.
        if(!runJsPluginLoaded) {
            runJsPluginLoaded = true;
            appView.getPluginManager().postMessage("setJsQueue", jsQueue);
            appView.getPluginManager().postMessage("setJsonQueue", jsonQueue);
            jsQueue = null;
            jsonQueue = null;
        }
    }


    // Get extras as JSONObject
    public static JSONObject getJsonForExtras(Map<String, String> dataBundle){
        JSONObject data = new JSONObject();
        try {
            Set<String> keys = dataBundle.keySet();
            for (String key : keys) {
                // Each map value must be a JSON object string; the first bad value stops the loop
                // and leaves later keys out.
                JSONObject json = new JSONObject(dataBundle.get(key));
                data.put(key, json);
            }
        }catch(JSONException e){
            Log.e(TAG, e.getMessage());
        }
        JSONObject extras;
        try {
            // Returns an empty object when no "extras" key was parsed.
            extras = (JSONObject)data.get("extras");
        } catch (JSONException e) {
            e.printStackTrace();
            extras = new JSONObject();
        }
        return extras;
    }


    // Creates a JSON NativeEvent object and calls the JS function to handle it.
    public void sendFrameworkNativeEvent() {

        JSONObject event = new JSONObject();

        try {
            event.put("action_type", native_action_type);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        try {
            event.put("is_launch", native_action_is_launch);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        try {
            event.put("payload", native_action_payload);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        String eventString = event.toString();

        // The call is quoted as a JS string literal so it can be pushed as a pending action.
        String action = JSONObject.quote("ai.LaunchAndNotificationHandler.handleAction(" + eventString + ");");

        // Clears any earlier pending actions; the action runs now only if app_ready is true,
        // otherwise it waits in app_pendingActions.
        sendJavascript("app_pendingActions=[]; app_pendingActions.push(" + action + "); if( typeof(app_ready) !== 'undefined' && app_ready === true ) { processAppPendingActions(); }");

        // Reset states in case multiple calls...
        native_action_type = "standard";
        native_action_is_launch = true;
        native_action_payload = new JSONObject();
    }

    public void sendJavascript(String statement) {
        appView.sendJavascript(statement);
    }

	// Send a JSON object to the JS side through the RunJavascriptPlugin,
    // queueing it until the plugin is loaded
    public synchronized void sendJavascriptObject(JSONObject json) {

	    // Before the plugin loads, messages are queued locally; the queue is null afterwards, so
	    // this check must come first.
	    if(runJsPluginLoaded) {
		    appView.getPluginManager().postMessage("runJavascriptInJsApp", json);
	    } else {
		    jsQueue.add(json);
	    }

    }


    // Call this to send a JSON string to the JS side
    public synchronized void sendJson(String jsonStr) {

	    JSONObject json = new JSONObject();

        try {
	        json.put("id", "AndroidApp");
            json.put("event", "sendJson");
            // A jsonStr that is not a JSON object makes the message be dropped.
            json.put("data", new JSONObject(jsonStr));
        } catch (JSONException e) {
	        e.printStackTrace();
	        return;
        }

	    if(runJsPluginLoaded) {
	    	appView.getPluginManager().postMessage("sendJsonToJsApp", json);
	    } else {
		    jsonQueue.add(json);
	    }

    }

	// Call this to send a JSON object to the JS side
	public synchronized void sendJsonObject(JSONObject json) {

		if(runJsPluginLoaded) {
			appView.getPluginManager().postMessage("sendJsonToJsApp", json);
		} else {
			jsonQueue.add(json);
		}

	}

}
