/*
 * Relays JSON messages from the native activity to callbacks the web side registers, buffering
 * them until a listener exists. The web side calls execute to register a callback, which adds it
 * to one of two lists, marks that channel ready and flushes its queue. The activity's posted
 * messages arrive in onMessage, which appends to or replaces a queue and flushes it when the
 * channel is ready. sendQueue drains a queue under its lock, handing every message to every
 * callback of that channel.
 */
package com.DrabeVex.Plugins.RunJavascript;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class RunJavascriptPlugin extends CordovaPlugin {

    final static String TAG = RunJavascriptPlugin.class.getSimpleName();

    // Actions mapped from JS code
    final static String ACTION_EXECUTOR = "registerJavascriptExecutor";
    final static String ACTION_RECEIVER = "registerJsonReceiver";

    /**
     * Until initialize replaces it with the instance Cordova created, getInstance returns this
     * bare object, whose lists are still null.
     */
    static RunJavascriptPlugin instance = new RunJavascriptPlugin();

    public Activity ctx;

    // Cordova plugin communication
    public List jsQueue;
    public List jsonQueue;
    public ArrayList<CallbackContext> executors;
    public ArrayList<CallbackContext> receivers;
    /**
     * Set only in execute, so messages only accumulate until the web side has registered at least
     * one callback for the channel.
     */
    public Boolean javascriptReady = false;
    public Boolean jsonReady = false;

    public static RunJavascriptPlugin getInstance() {
	    return instance;
    }

    // Called on-startup
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        ctx = this.cordova.getActivity();
	    instance = this;

	    jsQueue = Collections.synchronizedList(new ArrayList());
	    jsonQueue = Collections.synchronizedList(new ArrayList());

        executors = new ArrayList<CallbackContext>();
        receivers = new ArrayList<CallbackContext>();
    }

    public void notifyMainActivity() {
        try {
            // getDeclaredMethod finds only a method declared on the activity's own class, not an
            // inherited one; a failure is only logged.
            Method m = ctx.getClass().getDeclaredMethod("setRunJsPluginLoaded");
            m.invoke(ctx);
        } catch (Exception err) {
            Log.v(TAG, "failed to notify MainActivity!");
            Log.v(TAG, err.getMessage());
        }
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext)
    {
        boolean validAction = true;

        // Runs on every execute call; MainActivity's runJsPluginLoaded check makes the handover
        // happen only once.
        notifyMainActivity();

        if (ACTION_EXECUTOR.equals(action)) {
            // Under the queue's lock, as sendQueue walks the callbacks under it
            synchronized (jsQueue) {
                executors.add(callbackContext);
            }
            javascriptReady = true;
            sendJavascriptQueue();

        } else if (ACTION_RECEIVER.equals(action)) {
            synchronized (jsonQueue) {
                receivers.add(callbackContext);
            }
            jsonReady = true;
            sendJsonQueue();

        } else {
            Log.d(TAG, "Invalid action: " + action + " passed");
            validAction = false;
        }
        // Returning false makes Cordova report an invalid action back to the caller.
        return validAction;
    }

    @Override
    public Object onMessage(String id, Object data) {
	    // Ids matching none of the four cases are ignored, and null is returned for every id.
	    if(id.equals("runJavascriptInJsApp")) {
		    synchronized (jsQueue) {
			    jsQueue.add((JSONObject)data);
		    }
		    if(javascriptReady) {
			    sendJavascriptQueue();
		    }
	    }
	    if(id.equals("sendJsonToJsApp")) {
		    synchronized (jsonQueue) {
			    jsonQueue.add((JSONObject)data);
		    }
		    if(jsonReady) {
			    sendJsonQueue();
		    }
	    }
	    if(id.equals("setJsQueue")) {
	    	// The activity's buffered list becomes the queue, so messages sent before the plugin
	    	// loaded are flushed once a callback registers.
	    	jsQueue = Collections.synchronizedList((ArrayList<JSONObject>)data);
		    if(javascriptReady) {
		    	sendJavascriptQueue();
		    }
	    }
	    if(id.equals("setJsonQueue")) {
	    	jsonQueue = Collections.synchronizedList((ArrayList<JSONObject>)data);
		    if(jsonReady) {
		    	sendJsonQueue();
		    }
	    }
	    return null;
    }

    public void sendJavascriptQueue() {
        if(javascriptReady) {
            sendQueue(jsQueue, executors);
        }
    }

    public void sendJsonQueue() {
        if(jsonReady) {
            sendQueue(jsonQueue, receivers);
        }
    }

    public void sendQueue(List queue, ArrayList<CallbackContext> callbacks) {

	    PluginResult.Status status = PluginResult.Status.OK;

        synchronized (queue) {

	        Iterator queueIterator = queue.iterator();

	        while (queueIterator.hasNext()) {

		        JSONObject msg = ((JSONObject) queueIterator.next());

		        String dataString = msg.toString();

		        // Removing before sending means a message is delivered at most once, even when a
		        // later send fails.
		        queueIterator.remove();

		        Iterator<CallbackContext> callbackIterator = callbacks.iterator();
		        while (callbackIterator.hasNext()) {
			        CallbackContext callbackContext = callbackIterator.next();

			        // Every callback gets the same string: two executors and three queued messages
			        // give six results, in queue order.
			        PluginResult message = new PluginResult(status, dataString);
			        // Without keepCallback, Cordova would release the callback after its first
			        // result, and later messages could not reach it.
			        message.setKeepCallback(true);
			        callbackContext.sendPluginResult(message);
		        }

	        }
        }

    }

}
