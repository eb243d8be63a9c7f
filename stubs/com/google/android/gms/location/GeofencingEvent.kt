// Stand-in for Google Play services' GeofencingEvent (see Geofence.kt for why): reads back the
// transition, the triggering fences and the location that GeofencingClient put in the intent.
package com.google.android.gms.location

import android.content.Intent
import android.location.Location

class GeofencingEvent private constructor(
    val errorCode: Int,
    val geofenceTransition: Int,
    val triggeringGeofences: List<Geofence>,
    val triggeringLocation: Location?,
) {
    fun hasError() = errorCode != NO_ERROR

    companion object {
        private const val NO_ERROR = -1
        private const val EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_ERROR_CODE"
        private const val EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION"
        private const val EXTRA_REQUEST_IDS = "com.google.android.gms.location.EXTRA_REQUEST_IDS"
        private const val EXTRA_LOCATION = "com.google.android.gms.location.EXTRA_LOCATION"

        /** Null for an intent that carries no geofencing event. */
        @JvmStatic
        fun fromIntent(intent: Intent): GeofencingEvent? {
            if (!intent.hasExtra(EXTRA_TRANSITION) && !intent.hasExtra(EXTRA_ERROR_CODE)) return null
            return GeofencingEvent(
                intent.getIntExtra(EXTRA_ERROR_CODE, NO_ERROR),
                intent.getIntExtra(EXTRA_TRANSITION, -1),
                intent.getStringArrayExtra(EXTRA_REQUEST_IDS).orEmpty().map { Geofence.Builder().setRequestId(it).build() },
                intent.getParcelableExtra(EXTRA_LOCATION, Location::class.java),
            )
        }

        /**
         * Play services' GeofencingEvent has no such method; here it packs an exit into the extras
         * that fromIntent reads back.
         */
        internal fun toIntent(transition: Int, geofences: List<Geofence>, location: Location) = Intent()
            .putExtra(EXTRA_TRANSITION, transition)
            .putExtra(EXTRA_REQUEST_IDS, geofences.map { it.requestId }.toTypedArray())
            .putExtra(EXTRA_LOCATION, location)
    }
}
