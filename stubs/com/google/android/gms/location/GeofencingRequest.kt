// Stand-in for Google Play services' GeofencingRequest (see Geofence.kt for why): the fences to add.
// A fence starts with the phone inside it and reports only later transitions, so there is no
// initial trigger.
package com.google.android.gms.location

class GeofencingRequest private constructor(val geofences: List<Geofence>) {
    class Builder {
        private val geofences = ArrayList<Geofence>()

        /**
         * Ignores the value, which Play services applies on adding fences.
         */
        @Suppress("UNUSED_PARAMETER")
        fun setInitialTrigger(initialTrigger: Int) = this

        fun addGeofence(geofence: Geofence) = apply { geofences.add(geofence) }

        fun build() = GeofencingRequest(geofences.toList())
    }
}
