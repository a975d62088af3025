/*
 * Receives GeofencingRegisterer's events: client connection, suspension or failure, and geofences
 * registered successfully.
 */
package com.DrabeVex.Plugins.LocalNotify;

import com.google.android.gms.common.ConnectionResult;

public interface GeofencingRegistererCallbacks {
    void onApiClientConnected();

    void onApiClientSuspended();

    void onApiClientConnectionFailed(ConnectionResult connectionResult);

    void onGeofencesRegisteredSuccessful();
}
