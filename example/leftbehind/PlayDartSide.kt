/*
 * Replays a JSON script against a running MainActivity. Each step is either a channel call through
 * DartSide or a phone location handed to the geofencing client, and the main looper is then
 * advanced 20 s so delayed work runs out. After every step only the log entries added since the
 * previous step are printed, and the titles of all posted notifications are printed once at the
 * end.
 */
package leftbehind

import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.os.Looper
import android.util.Log
import com.google.android.gms.location.LocationServices
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

/**
 * The start's example, not a test: starts MainActivity under Robolectric and plays the Dart side.
 * It sends each method call of the JSON file named by -Dcalls on the channel and prints the reply
 * and the event log entries of that step. A step {"reportLocation": {latitude, longitude}} plays
 * the phone instead, reporting its location to the geofencing stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class PlayDartSide {
    @Test
    fun play() {
        val app = RuntimeEnvironment.getApplication()
        // The phone's user has granted the app's permissions.
        shadowOf(app).grantPermissions(*DartSide.PERMISSIONS)
        val dart = DartSide()
        // Count of log entries already printed; the log keeps growing, so each step skips this
        // many.
        var printed = 0
        // The file must hold a JSON array of objects; without -Dcalls, File gets a null path and
        // throws.
        val steps = JSONArray(File(System.getProperty("calls")).readText())
        for (i in 0 until steps.length()) {
            val step = steps.getJSONObject(i)
            // Null when the key is absent or not an object, so the step is read as a call and then
            // needs a "method" string.
            val place = step.optJSONObject("reportLocation")
            if (place != null) {
                println("> reportLocation $place")
                val location = Location("example")
                location.latitude = place.getDouble("latitude")
                location.longitude = place.getDouble("longitude")
                LocationServices.getGeofencingClient(app).reportLocation(location)
            } else {
                println("> ${step.getString("method")} ${step.opt("arguments")}")
                // A missing "arguments" key gives null, and plain turns org.json values into
                // Kotlin maps and lists.
                println("< " + dart.call(step.getString("method"), plain(step.opt("arguments"))))
            }
            // Lets the broadcasts, the disconnect step and the scan window run out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
            val log = ShadowLog.getLogsForTag("native.find_pocket")
            log.drop(printed).forEach { println("  ${if (it.type == Log.WARN) "warning" else "info"} ${it.msg}") }
            printed = log.size
        }
        for (notification in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
            println("notification: ${notification.extras.getCharSequence(Notification.EXTRA_TITLE)}")
        }
    }

    // JSON as the Dart side's codec hands it on: maps, lists, numbers, strings and null.
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
