// Stand-in for Google Play services' LocationServices (see Geofence.kt for why). One geofencing
// client per application keeps its fences, as the Google Play services app does for each app.
package com.google.android.gms.location

import android.content.Context
import java.util.WeakHashMap

object LocationServices {
    private val clients = WeakHashMap<Context, GeofencingClient>()

    @JvmStatic
    fun getGeofencingClient(context: Context): GeofencingClient =
        clients.getOrPut(context.applicationContext) { GeofencingClient(context.applicationContext) }
}
