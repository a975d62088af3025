/*
 * Turns each geofence intent into one call on a subclass. An error code goes to onError. Otherwise
 * the triggering geofences' request ids, together with the original intent, go to
 * onEnteredGeofences or onExitedGeofences depending on the transition type.
 */
package com.DrabeVex.Plugins.LocalNotify;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

// Takes the intent that Google Play services sends on a geofence transition
public abstract class ReceiveGeofenceTransitionIntentService extends IntentService {

    public ReceiveGeofenceTransitionIntentService() {
        // IntentService uses this name for its worker thread, on which onHandleIntent runs one
        // intent at a time.
        super(ReceiveGeofenceTransitionIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event.hasError()) {
            onError(event.getErrorCode());
            return;
        }

        // The ids keep the order of the triggering list, so a transition of a single geofence
        // gives a one-entry array.
        List<Geofence> geofences = event.getTriggeringGeofences();
        String[] requestIds = new String[geofences.size()];
        for (int i = 0; i < requestIds.length; i++) {
            requestIds[i] = geofences.get(i).getRequestId();
        }

        int transition = event.getGeofenceTransition();
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            onEnteredGeofences(requestIds, intent);
        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            onExitedGeofences(requestIds, intent);
        }
    }

    protected abstract void onEnteredGeofences(String[] requestIds, Intent intent);

    protected abstract void onExitedGeofences(String[] requestIds, Intent intent);

    protected abstract void onError(int errorCode);
}
