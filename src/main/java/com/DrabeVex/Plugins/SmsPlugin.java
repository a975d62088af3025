/*
 * Cordova plugin that sends one SMS text to each of one or more numbers. execute accepts only
 * SendSMS, with the number list and the message as the first two arguments. It always replies once
 * on the callback: OK after sending, JSON_EXCEPTION for bad arguments, or INVALID_ACTION
 * otherwise.
 */
package com.DrabeVex.Plugins;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.telephony.SmsManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class SmsPlugin extends CordovaPlugin {
    public CallbackContext callback;
    private Activity ctx;
    public final String ACTION_SEND_SMS      = "SendSMS";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        ctx = this.cordova.getActivity();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Stays INVALID_ACTION for any other action, and that result is still sent before execute
        // returns false.
        PluginResult result = new PluginResult(PluginResult.Status.INVALID_ACTION);
        boolean retResult = false;

        if (action.equals(ACTION_SEND_SMS)) {
            try {
                String phoneNumber = args.getString(0);
                String message = args.getString(1);
                sendSMS(phoneNumber, message);
                result = new PluginResult(PluginResult.Status.OK);
                retResult = true;
            }catch (JSONException ex) {
                result = new PluginResult(PluginResult.Status.JSON_EXCEPTION, ex.getMessage());
            }
        }

        callbackContext.sendPluginResult(result);
        return retResult;
    }

    private void sendSMS(String phoneNumber, String message) {
        SmsManager manager = SmsManager.getDefault();

        // One PendingIntent with request code 0 is shared by every message as its sent
        // notification.
        PendingIntent sentIntent = PendingIntent.getActivity(ctx, 0, new Intent(), 0);

        // Numbers are separated by commas, optionally followed by spaces
        String[] numbers = phoneNumber.split(", *");
        // For example, "555, 666,777" splits into 555, 666 and 777, and each gets the same text.
        for (String number : numbers) {
            manager.sendTextMessage(number, null, message, sentIntent, null);
        }

    }
}
