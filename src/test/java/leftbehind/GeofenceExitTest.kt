/*
 * Arms reg-1 at (52.0, 4.0) with every permission granted, then moves the phone by reporting
 * locations to the geofencing client. The client sends each exit through the fence's PendingIntent
 * to FindPocketLeftBehindGeofenceReceiver, and report runs idle(0) so that broadcast is delivered
 * before any assertion. The tests cover the scan-and-notify path and the connected-target window,
 * where the anchor moves instead. They also cover the outcomes for a trusted place, the cooldown
 * and a missing anchor.
 */
package leftbehind

import android.content.Intent
import android.location.Location
import com.google.android.gms.location.LocationServices
import com.heypocket.app.FindPocketLeftBehindGeofenceReceiver
import leftbehind.LeftBehindManager.LeftBehindAnchor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The phone leaves an armed registration's circle: the stand-in, the receiver and onGeofenceExit. */
class GeofenceExitTest : AppTest() {
    @Before
    fun armAtTheAnchor() {
        grantAll()
        dart.call("arm", anchor())
    }

    private fun report(latitude: Double) {
        val location = Location("test")
        location.latitude = latitude
        location.longitude = 4.0
        LocationServices.getGeofencingClient(app).reportLocation(location)
        idle(0)
    }

    private fun storedAnchor() = LeftBehindAnchor.fromJson(JSONObject(prefs.getString("anchor.reg-1", null)!!))!!

    @Test
    fun leavingTheCircleRunsTheScanAndItsTimeoutPostsTheNotification() {
        // 20 m north is still inside the 30 m circle, so no exit is sent.
        report(52.0 + north(20.0))
        // A plain broadcast with no geofencing extras must not count as an exit.
        app.sendBroadcast(Intent(app, FindPocketLeftBehindGeofenceReceiver::class.java))
        idle(0)
        assertFalse("geofence_exit" in events)

        report(52.0 + north(100.0))
        assertTrue("geofence_exit" in events)
        // No GATT state change is simulated, so the scan starts only after the 1 s fallback; 15 s
        // later it times out into the notification.
        idle(1)
        assertEquals("confirmation_scan_started", events.last())
        idle(15)
        assertEquals(listOf("confirmation_scan_timeout", "left_behind_notification_requested", "notification_posted"), events.takeLast(3))
        assertEquals(1, notifications.size)
    }

    @Test
    fun aTargetConnectedWithin2MinutesMovesTheAnchorToTheExitAndReArmsThere() {
        // The target marked just now is inside the 2-minute window, so the exit moves the anchor
        // to the exit point and re-arms there instead of scanning.
        dart.call("markConnectedTarget", anchor())
        report(52.0 + north(100.0))

        assertEquals("geofence_exit_suppressed_connected_target", events[events.size - 2])
        assertEquals(52.0 + north(100.0), storedAnchor().latitude, 1e-9)
        assertEquals(52.0 + north(100.0), fences.single().latitude, 1e-9)
        // 120 m north is 20 m from the new centre, inside the moved circle; 200 m is 100 m away,
        // so a second exit fires.
        report(52.0 + north(120.0))
        assertEquals(1, events.count { it == "geofence_exit" })
        report(52.0 + north(200.0))
        assertEquals(2, events.count { it == "geofence_exit" })
        idle(20)
        assertFalse("confirmation_scan_started" in events)
    }

    @Test
    fun theConnectedTargetWindowEndsAfter2Minutes() {
        val now = System.currentTimeMillis()
        // Writes a connected target whose connectedAtMs lies the given number of milliseconds in
        // the past, with only a registrationId in its device map.
        fun connectedAt(ms: Long) = prefs.edit().putString("connected.reg-1", """{"device": {"registrationId": "reg-1"}, "connectedAtMs": $ms}""").commit()

        // 119 s ago is inside the 2-minute window, so the exit is suppressed; with a null
        // triggering location the stored latitude stays at 52.0.
        connectedAt(now - 119_000)
        LeftBehindManager.onGeofenceExit(app, "reg-1", null)
        assertEquals("geofence_exit_suppressed_connected_target", events[events.size - 2])
        assertEquals(52.0, storedAnchor().latitude, 0.0)
        // 121 s ago is past the window, so the exit goes on to the scan's disconnect step.
        connectedAt(now - 121_000)
        LeftBehindManager.onGeofenceExit(app, "reg-1", null)
        assertEquals("confirmation_scan_disconnect_requested", events.last())
    }

    @Test
    fun aTrustedPlaceOrARecentAlertSuppressesTheExit() {
        // The trusted place is 140 m north, 40 m from the exit point at 100 m north, well inside
        // 150 m.
        prefs.edit().putString("trusted_places", """[{"latitude": ${52.0 + north(140.0)}, "longitude": 4.0}]""").commit()
        report(52.0 + north(100.0))
        assertEquals("geofence_exit_suppressed_trusted_place", events.last())

        // A last alert 60 s ago is inside the 3-hour cooldown.
        prefs.edit().remove("trusted_places").putLong("last_alert.reg-1", System.currentTimeMillis() - 60_000).commit()
        // Back inside first: the client sends an exit only for a fence the phone was last reported
        // inside.
        report(52.0)
        report(52.0 + north(100.0))
        assertEquals("geofence_exit_suppressed_cooldown", events.last())
        idle(20)
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun anExitWithNoStoredAnchorOnlyWarns() {
        // The fence stays registered without its anchor, so the exit still arrives but only a
        // warning is logged and the fence is kept.
        prefs.edit().remove("anchor.reg-1").commit()
        report(52.0 + north(100.0))
        idle(20)
        assertEquals("geofence_exit_missing_anchor", events.last())
        assertEquals(1, fences.size)
        assertTrue(notifications.isEmpty())
    }
}
