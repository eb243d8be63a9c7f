/*
 * Exercises each channel method through DartSide and checks its side effects: the preference keys
 * anchor.<id>, connected.<id>, last_alert.<id> and trusted_places, the registered fences, the
 * active Bluetooth LE scans, the posted notifications and the order of event names in the log. The
 * scan tests follow the confirmation path in order. Any GATT connection to the anchor's address is
 * dropped first, then a filtered scan runs. A match re-arms the fence without notifying; no match
 * within 15 s posts a notification unless a trusted place or the 3-hour cooldown suppresses it.
 */
package leftbehind

import android.Manifest
import android.app.Notification
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import com.google.android.gms.location.Geofence
import leftbehind.LeftBehindManager.ConnectedTarget
import leftbehind.LeftBehindManager.LeftBehindAnchor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter

/** The calls that the Dart side makes on the channel of a started MainActivity. */
class ChannelTest : AppTest() {
    /**
     * The template turns a missing title into the text "null".
     */
    private fun title(notification: Notification) = "${notification.extras.getCharSequence(Notification.EXTRA_TITLE)}"

    /**
     * Builds a result for a remote device with the given name, RSSI -60, timestamp 0 and no scan
     * record, so matching can use only the device's address and name.
     */
    private fun scanResult(address: String, name: String? = null): ScanResult {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        return ScanResult(device, null, -60, 0L)
    }

    @Test
    fun otherMethodsReplyNotImplemented() {
        // A method the handler doesn't know is answered with notImplemented, whatever its
        // arguments.
        assertEquals("not implemented", dart.call("ping", mapOf("registrationId" to "reg-1")))
    }

    @Test
    fun armStoresTheAnchorAndRegistersA30mExitFence() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)

        assertEquals("success", dart.call("arm", anchor()))

        // The anchor round-trips: what fromPayload reads from the call's arguments equals what
        // fromJson reads back from the JSON stored under anchor.<registrationId>.
        val stored = LeftBehindAnchor.fromJson(JSONObject(prefs.getString("anchor.reg-1", null)!!))
        assertEquals(LeftBehindAnchor.fromPayload(anchor()), stored)
        val fence = fences.single()
        assertEquals(listOf("reg-1", 52.0, 4.0, 30f, Geofence.GEOFENCE_TRANSITION_EXIT),
            listOf(fence.requestId, fence.latitude, fence.longitude, fence.radius, fence.transitionTypes))
        assertEquals(listOf("armed", "geofence_registered"), events)
    }

    @Test
    fun armWithoutLocationPermissionStoresTheAnchorButRegistersNoFence() {
        // No permission granted: the anchor is still stored and the call still succeeds; the
        // missing permission only shows as a log entry.
        assertEquals("success", dart.call("arm", anchor()))

        assertTrue(prefs.contains("anchor.reg-1"))
        assertTrue(fences.isEmpty())
        assertEquals(listOf("armed", "geofence_missing_location_permission"), events)
    }

    @Test
    fun armIgnoresAnInvalidPayloadAndStillRepliesSuccess() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        // Each payload breaks one rule: no userId, a blank registrationId, no longitude, a
        // latitude given as a string, no device. Each still gets success, with nothing stored, no
        // fence and no log entry.
        val invalid = listOf(
            anchor() - "userId",
            anchor(registrationId = " "),
            anchor() + ("location" to mapOf("latitude" to 52.0)),
            anchor() + ("location" to mapOf("latitude" to "52.0", "longitude" to 4.0)),
            anchor() - "device",
        )
        for (payload in invalid) {
            assertEquals("success", dart.call("arm", payload))
        }
        assertTrue(prefs.all.isEmpty())
        assertTrue(fences.isEmpty())
        assertTrue(events.isEmpty())
    }

    @Test
    fun disarmRemovesOnlyThatRegistrationsStateAndFence() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        dart.call("arm", anchor())
        dart.call("arm", anchor(registrationId = "reg-2"))
        dart.call("markConnectedTarget", anchor())
        // Seeds a last alert for reg-1 and a shared trusted_places list, so disarm can be seen to
        // clear only reg-1's keys.
        prefs.edit().putLong("last_alert.reg-1", 1L).putString("trusted_places", "[]").commit()

        assertEquals("success", dart.call("disarm", mapOf("registrationId" to "reg-1")))

        // Left over: reg-2's anchor and the shared trusted places. reg-1's anchor, connected
        // target and last alert are gone, and so is its fence.
        assertEquals(setOf("anchor.reg-2", "trusted_places"), prefs.all.keys)
        assertEquals(listOf("reg-2"), fences.map { it.requestId })
        // Unlike arm, disarm answers a blank or missing registrationId with an invalid_request
        // error.
        assertEquals("error invalid_request: registrationId is required", dart.call("disarm", mapOf("registrationId" to "")))
        assertEquals("error invalid_request: registrationId is required", dart.call("disarm"))
    }

    @Test
    fun markConnectedTargetStoresTheTimeOfTheCallAndClearRemovesIt() {
        // The stored connectedAtMs must fall between clock reads taken around the call, so it is
        // taken during the call.
        val before = System.currentTimeMillis()
        // A payload holding just the device map is enough; no userId or location is needed.
        assertEquals("success", dart.call("markConnectedTarget", mapOf("device" to anchor()["device"])))
        val after = System.currentTimeMillis()

        val target = ConnectedTarget.fromJson(JSONObject(prefs.getString("connected.reg-1", null)!!))!!
        assertEquals("AA:BB:CC:DD:EE:01", target.macAddress)
        assertNull(target.androidId)
        assertTrue(target.connectedAtMs in before..after)
        assertEquals("success", dart.call("clearConnectedTarget", mapOf("registrationId" to "reg-1")))
        assertFalse(prefs.contains("connected.reg-1"))

        // A blank registrationId and arguments that aren't a map both give invalid_target, and
        // neither writes anything.
        assertEquals("error invalid_target: Connected target payload is invalid", dart.call("markConnectedTarget", mapOf("device" to mapOf("registrationId" to " "))))
        assertEquals("error invalid_target: Connected target payload is invalid", dart.call("markConnectedTarget", "reg-1"))
        assertEquals("error invalid_request: registrationId is required", dart.call("clearConnectedTarget", mapOf<String, Any>()))
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun confirmationScanRejectsAnInvalidAnchor() {
        grantAll()
        // The anchor is checked as arm checks it, but here an invalid one gets an error reply and
        // nothing is logged.
        assertEquals("error invalid_anchor: Anchor payload is invalid", dart.call("requestConfirmationScan", anchor() - "userId"))
        assertTrue(events.isEmpty())
    }

    @Test
    fun theScanStartsOnlyAfterTheGattConnectionIsDropped() {
        grantAll()
        assertEquals("success", dart.call("requestConfirmationScan", anchor()))
        val device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
        // The disconnect step opens one GATT client to the anchor's address, and no scan is
        // registered while it waits for a connection state.
        val gatt = shadowOf(device).bluetoothGatts.single()
        assertTrue(scans.isEmpty())

        // STATE_CONNECTED with status 0 counts as a stale connection: the client is closed and the
        // scan starts at once, without waiting for the 1 s fallback.
        shadowOf(device).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED)

        assertTrue(shadowOf(gatt).isClosed)
        assertEquals(1, scans.size)
        // Passing the 1 s mark adds no second scan, so the state change and the timeout together
        // start only one.
        idle(1)
        assertEquals(1, scans.size)
        assertEquals(
            listOf("confirmation_scan_disconnect_requested", "confirmation_scan_disconnected_stale_connection", "confirmation_scan_started"),
            events,
        )
    }

    @Test
    fun theDisconnectStepsOtherPathsAllLeadToTheScan() {
        grantAll()
        // Nothing attached: the device reports it is disconnected.
        dart.call("requestConfirmationScan", anchor())
        shadowOf(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED)
        // STATE_DISCONNECTED ends the step too; this is the entry right after the disconnect
        // request.
        assertEquals("confirmation_scan_disconnect_not_connected", events[1])
        // No state change arrives: the scan starts after 1 s.
        dart.call("requestConfirmationScan", anchor(macAddress = "AA:BB:CC:DD:EE:02"))
        // Only the first call's scan exists yet; the second call still waits in its disconnect
        // step until the looper runs.
        assertEquals(1, scans.size)
        idle(1)
        assertEquals(listOf("confirmation_scan_disconnect_timeout", "confirmation_scan_started"), events.takeLast(2))
        // A missing or malformed address skips the step.
        dart.call("requestConfirmationScan", anchor(macAddress = null))
        // Five groups count as malformed, so like a null address this skips the disconnect step
        // and scans at once.
        dart.call("requestConfirmationScan", anchor(macAddress = "AA:BB:CC:DD:EE"))
        // No earlier scan has reached 15 s, so each call adds one: 2 before these calls, 4 after.
        assertEquals(4, scans.size)
        assertEquals(2, events.count { it == "confirmation_scan_disconnect_skipped" })
        // Without the connect permission the step is skipped too.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        dart.call("requestConfirmationScan", anchor())
        assertEquals(5, scans.size)
        assertEquals(listOf("confirmation_scan_disconnect_missing_permission", "confirmation_scan_started"), events.takeLast(2))
    }

    @Test
    fun aMatchingDeviceStopsTheScanAndReArmsTheFenceWithoutNotifying() {
        grantAll()
        // The address is compared in any case and with or without colons.
        dart.call("requestConfirmationScan", anchor(macAddress = "aabbccddee01"))
        // With the screen off Android delivers only what a scan filter asks for.
        val filters = shadowOf(adapter.bluetoothLeScanner).activeScans.single().scanFilters()
        // Two filters: one on the anchor's address, rewritten to upper case with colons, and one
        // on the model string as device name.
        assertEquals(listOf("AA:BB:CC:DD:EE:01" to null, null to "Trinket Pro"), filters.map { it.deviceAddress to it.deviceName })
        // Another address with a name that doesn't hold the model string is no match, so the scan
        // keeps running.
        scans.single().onScanResult(1, scanResult("AA:BB:CC:DD:EE:09", "Headphones"))
        assertEquals(1, scans.size)
        // The anchor's address matches without any name: the scan is stopped and reg-1's fence is
        // registered again.
        scans.single().onScanResult(1, scanResult("AA:BB:CC:DD:EE:01"))
        assertTrue(scans.isEmpty())
        assertEquals(listOf("reg-1"), fences.map { it.requestId })
        // With no address, an advertised name that holds the model string matches.
        dart.call("requestConfirmationScan", anchor(registrationId = "reg-2", macAddress = null))
        // The name match ignores case and looks for the model string inside the advertised name.
        scans.single().onScanResult(1, scanResult("AA:BB:CC:DD:EE:07", "my TRINKET pro 2"))
        assertTrue(scans.isEmpty())
        assertEquals(listOf("reg-1", "reg-2"), fences.map { it.requestId })

        // Running past the 15 s window shows that neither stopped scan ends in a notification.
        idle(20)
        assertEquals(2, events.count { it == "confirmation_scan_matched" })
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun noMatchWithin15sPostsTheNotificationAndStartsTheCooldown() {
        grantAll()
        dart.call("requestConfirmationScan", anchor(macAddress = null))
        // At 14 s nothing is posted; the next second reaches the 15 s mark, where the scan stops
        // and the notification appears.
        idle(14)
        assertTrue(notifications.isEmpty())
        idle(1)

        assertTrue(scans.isEmpty())
        val notification = notifications.single()
        assertEquals("find_pocket_left_behind", notification.channelId)
        // The title is built from the anchor's notificationDisplayName.
        assertEquals("You may have left Keys behind", title(notification))
        // last_alert.<registrationId> holds the posting time in milliseconds, which starts the
        // cooldown.
        assertTrue(System.currentTimeMillis() - prefs.getLong("last_alert.reg-1", 0L) < 1000)

        // A second timeout inside the cooldown logs a suppression and posts nothing.
        dart.call("requestConfirmationScan", anchor(macAddress = null))
        idle(15)
        assertEquals(1, notifications.size)
        assertEquals("notification_suppressed_cooldown", events.last())
    }

    @Test
    fun withoutScanPermissionOrScannerTheNotificationPathRunsAtOnce() {
        grant(Manifest.permission.POST_NOTIFICATIONS)
        dart.call("requestConfirmationScan", anchor())
        // Without the scan permission not even the disconnect step runs, and the notification path
        // finishes during the call, with no idling.
        assertEquals(listOf("confirmation_scan_missing_bluetooth_permission", "left_behind_notification_requested", "notification_posted"), events)

        grantAll()
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        dart.call("requestConfirmationScan", anchor(registrationId = "reg-2", displayName = " "))
        // With Bluetooth unsupported there is no scanner and the notification again comes during
        // the call; events[3] is the second call's first entry, so the scanner check comes before
        // any disconnect step.
        assertEquals("confirmation_scan_scanner_unavailable", events[3])
        // A blank display name is not used for the title; the second expected title is what
        // appears instead.
        assertEquals(setOf("You may have left Keys behind", "You may have left Trinket behind"), notifications.map { title(it) }.toSet())
    }

    @Test
    fun theNotificationIsSkippedWithin150mOfATrustedPlaceAndWithin3hOfTheLastAlert() {
        grant(Manifest.permission.POST_NOTIFICATIONS)
        // The first entry has no longitude; the second lies 149 m north of reg-1's anchor at
        // (52.0, 4.0), within the 150 m radius, so reg-1's notification is suppressed.
        prefs.edit().putString("trusted_places", """[{"latitude": 52.0}, {"latitude": ${52.0 + north(149.0)}, "longitude": 4.0}]""").commit()
        dart.call("requestConfirmationScan", anchor())
        assertEquals("notification_suppressed_trusted_place", events.last())
        // reg-2's anchor is 2 m south of 52.0, so it is 149 + 2 = 151 m from the trusted place,
        // just outside 150 m, and the notification is posted.
        dart.call("requestConfirmationScan", anchor(registrationId = "reg-2", latitude = 52.0 - north(2.0)))
        assertEquals("notification_posted", events.last())

        val now = System.currentTimeMillis()
        val threeHours = 3 * 60 * 60 * 1000L
        // reg-3's last alert is 3 h minus 1 s ago, still inside the cooldown; reg-4's is at least
        // 3 h ago by the time its call runs, so its cooldown is over.
        prefs.edit().putLong("last_alert.reg-3", now - threeHours + 1000).putLong("last_alert.reg-4", now - threeHours).commit()
        // Latitude 53.0 is about 111 km from the trusted place, so only the cooldown can suppress
        // these two.
        dart.call("requestConfirmationScan", anchor(registrationId = "reg-3", latitude = 53.0))
        assertEquals("notification_suppressed_cooldown", events.last())
        dart.call("requestConfirmationScan", anchor(registrationId = "reg-4", latitude = 53.0))
        assertEquals("notification_posted", events.last())
        // In all, reg-2 and reg-4 got notifications.
        assertEquals(2, notifications.size)
    }
}
