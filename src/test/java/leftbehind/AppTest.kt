/*
 * Shared base of the Robolectric tests. Its properties are getters that read live state on each
 * access (preferences, registered fences, active scan callbacks, posted notifications), so an
 * assertion sees everything done before it. DartSide is lazy, so a test can grant permissions
 * before MainActivity starts, and Bluetooth is switched on in init.
 */
package leftbehind

import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import com.google.android.gms.location.LocationServices
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** What the tests share: the app started from MainActivity, and what a user of the phone sees. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app = RuntimeEnvironment.getApplication()
    val dart by lazy { DartSide() }
    val prefs get() = app.getSharedPreferences("find_pocket_left_behind", Context.MODE_PRIVATE)
    val fences get() = LocationServices.getGeofencingClient(app).geofences
    val adapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter
    val scans get() = shadowOf(adapter.bluetoothLeScanner).scanCallbacks
    val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    init {
        shadowOf(adapter).setEnabled(true)
    }

    /** The messages of the event log, in order. */
    val events get() = ShadowLog.getLogsForTag("native.find_pocket").map { it.msg.substringBefore(' ') }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    fun grantAll() = grant(*DartSide.PERMISSIONS)

    /**
     * Advances the main looper's clock by this many seconds, running every task due by then;
     * idle(0) runs only what is already due.
     */
    fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * The arm payload, with address and display name nullable so tests can leave them out.
     */
    fun anchor(
        registrationId: String = "reg-1",
        macAddress: String? = "AA:BB:CC:DD:EE:01",
        displayName: String? = "Keys",
        latitude: Double = 52.0,
        longitude: Double = 4.0,
    ) = mapOf(
        "userId" to "user-1",
        "device" to mapOf(
            "registrationId" to registrationId,
            "modelString" to "Trinket Pro",
            "notificationDisplayName" to displayName,
            "macAddress" to macAddress,
            "androidId" to null,
            "iosId" to null,
        ),
        "location" to mapOf("latitude" to latitude, "longitude" to longitude),
    )

    /**
     * Example: north(100.0) = toDegrees(100 / 6 371 000) ≈ 0.000899°, which the tests add to
     * latitude 52.0 to put the phone 100 m north of the anchor.
     */
    companion object {
        /** Degrees of latitude for a distance north, on the mean Earth radius the code uses. */
        fun north(meters: Double) = Math.toDegrees(meters / 6_371_000.0)
    }
}
