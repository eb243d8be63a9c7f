/*
 * Unpacks each geofence broadcast and calls LeftBehindManager.onGeofenceExit once per triggering
 * fence, passing the application context, the fence's request id and the triggering location.
 */
package com.heypocket.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import leftbehind.LeftBehindManager

/**
 * Receives the geofence transitions that Google Play services sends to the PendingIntent of
 * LeftBehindManager.registerGeofence, and hands each exit on.
 */
class FindPocketLeftBehindGeofenceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An intent without geofencing extras, such as a plain broadcast to this receiver, gives
        // null and is dropped.
        val event = GeofencingEvent.fromIntent(intent) ?: return
        if (event.hasError() || event.geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT) return
        for (geofence in event.triggeringGeofences) {
            LeftBehindManager.onGeofenceExit(context.applicationContext, geofence.requestId, event.triggeringLocation)
        }
    }
}
