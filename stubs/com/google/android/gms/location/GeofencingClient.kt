// Stand-in for Google Play services' GeofencingClient (see Geofence.kt for why). It keeps the
// registered fences and, when the host reports the phone's location, sends an exit through the
// PendingIntent of each fence whose circle the phone has left.
package com.google.android.gms.location

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import com.google.android.gms.tasks.Task

class GeofencingClient internal constructor(private val context: Context) {
    private class Fence(val geofence: Geofence, val pendingIntent: PendingIntent) {
        var inside = true
    }

    private val fences = LinkedHashMap<String, Fence>()

    val geofences: List<Geofence> get() = fences.values.map { it.geofence }

    /** Adding a request id again replaces its fence. Without the fine location permission it fails. */
    fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent): Task<Void?> {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return Task.forException(SecurityException("ACCESS_FINE_LOCATION is not granted"))
        }
        request.geofences.forEach { fences[it.requestId] = Fence(it, pendingIntent) }
        return Task.forResult(null)
    }

    fun removeGeofences(requestIds: List<String>): Task<Void?> {
        fences.keys.removeAll(requestIds.toSet())
        return Task.forResult(null)
    }

    /** The host's part: the phone is at this location now. */
    fun reportLocation(location: Location) {
        // Only this call moves the fences here, and exits are sent before it returns; Play
        // services tracks the phone's location itself and has no such method.
        val exited = fences.values.filter { fence ->
            val distance = FloatArray(1)
            Location.distanceBetween(
                fence.geofence.latitude,
                fence.geofence.longitude,
                location.latitude,
                location.longitude,
                distance,
            )
            val wasInside = fence.inside
            fence.inside = distance[0] <= fence.geofence.radius
            wasInside && !fence.inside &&
                fence.geofence.transitionTypes and Geofence.GEOFENCE_TRANSITION_EXIT != 0
        }
        exited.groupBy { it.pendingIntent }.forEach { (pendingIntent, group) ->
            val event = GeofencingEvent.toIntent(Geofence.GEOFENCE_TRANSITION_EXIT, group.map { it.geofence }, location)
            pendingIntent.send(context, 0, event)
        }
    }
}
