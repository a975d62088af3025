/*
 * Registers a list of geofences with Google Play services so that their transitions start
 * GeofencingReceiver, with a JSON object of messages passed along as text in the intent.
 * registerGeofences builds the request and the PendingIntent, stores them in fields, and starts an
 * asynchronous client connection. onConnected then reads those fields to add the geofences. The
 * instance is its own connection and failure listener and passes each connection event, and a
 * successful registration, to the callback. So setGeofencingCallback must come before
 * registerGeofences, because every handler calls the callback directly.
 */
package com.DrabeVex.Plugins.LocalNotify;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.List;

import org.json.JSONObject;

// Registers geofences with Google Play services; their transitions are sent to GeofencingReceiver
public class GeofencingRegisterer implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private Context context;
    private GoogleApiClient apiClient;
    private GeofencingRegistererCallbacks callback;
    /**
     * Built by registerGeofences and read only later, in onConnected, once the client has
     * connected.
     */
    private GeofencingRequest geofencingRequest;
    private PendingIntent geofencePendingIntent;

    public GeofencingRegisterer(Context context) {
        this.context = context;
    }

    public void setGeofencingCallback(GeofencingRegistererCallbacks callback) {
        this.callback = callback;
    }

    public void registerGeofences(List<Geofence> geofences, JSONObject geofenceMessages) {
        geofencingRequest = new GeofencingRequest.Builder().addGeofences(geofences).build();

        // GeofencingReceiver reads the messages from this extra
        Intent intent = new Intent(context, GeofencingReceiver.class);
        intent.putExtra("geofenceMessages", geofenceMessages.toString());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses an existing PendingIntent for the same
        // component and replaces its extras. A second registration therefore delivers the newer
        // messages to the receiver, and a lookup with the same intent and code finds this one.
        geofencePendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        apiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // connect returns at once, and the outcome arrives later in onConnected,
        // onConnectionSuspended or onConnectionFailed on this object.
        apiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The callback hears of the connection before the geofences are added, so it runs even if
        // adding them fails.
        callback.onApiClientConnected();
        LocationServices.GeofencingApi.addGeofences(apiClient, geofencingRequest, geofencePendingIntent)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        // Only a successful status is reported; a failed one produces no callback
                        // at all.
                        if (status.isSuccess()) {
                            callback.onGeofencesRegisteredSuccessful();
                        }
                    }
                });
    }

    @Override
    public void onConnectionSuspended(int cause) {
        callback.onApiClientSuspended();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        callback.onApiClientConnectionFailed(connectionResult);
    }
}
