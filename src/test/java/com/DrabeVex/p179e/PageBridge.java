package com.DrabeVex.p179e;

import java.lang.reflect.Field;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONObject;

/**
 * Plays the page's side of Cordova's bridge as cordova.js does (no JavaScript runs under Robolectric):
 * enables it, calls plugin actions, and reads the messages that reach the page, in Cordova's encoding
 * ("S11 id s..." is an OK result that keeps its callback, "J..." JavaScript to run).
 */
public class PageBridge {
    private final CordovaBridge bridge;
    private final int secret;

    public PageBridge() throws Exception {
        // MainActivity must already be launched; its static WebView supplies the engine.
        CordovaWebViewEngine engine = ((CordovaWebViewEngine.EngineView) MainActivity.webview).getCordovaWebView().getEngine();
        // The bridge is a private field of SystemWebViewEngine, read by reflection; a rename there
        // breaks every test.
        Field field = SystemWebViewEngine.class.getDeclaredField("bridge");
        field.setAccessible(true);
        bridge = (CordovaBridge) field.get(engine);
        // The gap_init prompt enables the bridge and answers with the secret that jsExec and
        // jsRetrieveJsMessages demand.
        secret = Integer.parseInt(bridge.promptOnJsPrompt("file:///android_asset/www/index.html", "", "gap_init:0"));
    }

    /** Calls a plugin action; returns what reached the page meanwhile, its result included. */
    public String exec(String service, String action, String callbackId, String args) throws Exception {
        String answer = bridge.jsExec(secret, service, action, callbackId, args);
        // A null answer means nothing was sent back directly. Queued messages are appended so
        // results delivered later are not lost.
        return (answer == null ? "" : answer) + received();
    }

    /** The geofence event as MainActivity pushes it to the page's pending actions. */
    public static String geofenceEvent(boolean isLaunch, String id) {
        return JSONObject.quote("ai.LaunchAndNotificationHandler.handleAction({\"action_type\":\"geofence_notification\","
                + "\"is_launch\":" + isLaunch + ",\"payload\":{\"notification_region_id\":\"" + id + "\"}});");
    }

    /** What reached the page since the last call. */
    public String received() throws Exception {
        // Retrieving drains the queue, so each message shows up in only one call.
        String messages = bridge.jsRetrieveJsMessages(secret, false);
        return messages == null ? "" : messages;
    }
}
