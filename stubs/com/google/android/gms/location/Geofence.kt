// Stand-in for Google Play services' Geofence: the served client needs the Google Play services
// app, which this host lacks. A circle with a request id and the transitions it reports.
package com.google.android.gms.location

class Geofence private constructor(
    val requestId: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Float,
    val transitionTypes: Int,
) {
    class Builder {
        private var requestId = ""
        private var latitude = 0.0
        private var longitude = 0.0
        private var radius = 0f
        private var transitionTypes = 0

        fun setRequestId(requestId: String) = apply { this.requestId = requestId }

        fun setCircularRegion(latitude: Double, longitude: Double, radius: Float) = apply {
            this.latitude = latitude
            this.longitude = longitude
            this.radius = radius
        }

        fun setTransitionTypes(transitionTypes: Int) = apply { this.transitionTypes = transitionTypes }

        // A fence is kept until it is removed or replaced, so only NEVER_EXPIRE is honoured.
        @Suppress("UNUSED_PARAMETER")
        fun setExpirationDuration(durationMillis: Long) = this

        /**
         * Unset fields fall back to empty or zero here, whereas Play services' build() throws
         * IllegalArgumentException for missing parameters.
         */
        fun build() = Geofence(requestId, latitude, longitude, radius, transitionTypes)
    }

    companion object {
        const val GEOFENCE_TRANSITION_EXIT = 2
        const val NEVER_EXPIRE = -1L
    }
}
