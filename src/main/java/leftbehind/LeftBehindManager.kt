/*
 * Watches for a tracked Bluetooth device being left behind at a saved location. arm stores an
 * anchor (device identity plus latitude and longitude) and registers a 30-meter exit geofence
 * around it. onGeofenceExit applies three suppression checks: a recent connection, a trusted
 * place, and an alert cooldown. If none applies, it drops any GATT link to the device and scans
 * for it over BLE for up to 15 seconds; a match re-registers the fence, and anything else leads to
 * a notification. Every record lives in one private SharedPreferences file: per registration id an
 * anchor, a last connected target and a last alert time, plus a shared trusted-places list.
 * Bluetooth callbacks race their timers, so each flow shares a one-element done flag and later
 * outcomes return early.
 */
package leftbehind

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.heypocket.app.FindPocketLeftBehindGeofenceReceiver

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.json.JSONArray
import org.json.JSONObject

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Holds no state of its own; every method takes a Context and reaches persistent state only
 * through prefs, so any entry point can run without setup beyond registerChannel for the Flutter
 * side.
 */
object LeftBehindManager {
    fun registerChannel(context: Context, flutterEngine: FlutterEngine) {
        // The Dart side must open a MethodChannel with this same name for its calls to arrive in
        // handleMethodCall.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "find_pocket_left_behind").setMethodCallHandler { call, result ->
            handleMethodCall(context, call, result)
        }
    }

    fun arm(context: Context, payload: Map<String, Any?>) {
        // A payload that fromPayload rejects ends the call silently, with nothing stored and no
        // fence added.
        val anchor = LeftBehindAnchor.fromPayload(payload) ?: return
        logInfo(context, "armed", anchor)
        // The anchor is saved before the fence is added, so a later exit event can find it under
        // the registration id. Arming the same id again overwrites the JSON, and because the fence
        // request id is that same id, the new fence replaces the old one.
        prefs(context)
            .edit()
            .putString(anchorKey(anchor.registrationId), anchor.toJson().toString())
            .apply()
        registerGeofence(context, anchor)
    }

    fun disarm(context: Context, registrationId: String) {
        NativeEventLogger.log(
            context,
            "info",
            "native.find_pocket",
            "disarmed",
            mapOf("registration_id" to registrationId),
        )
        // All three per-id records go, including the last alert time, so a re-armed device starts
        // with no cooldown.
        prefs(context)
            .edit()
            .remove(anchorKey(registrationId))
            .remove(connectedKey(registrationId))
            .remove(lastAlertKey(registrationId))
            .apply()
        LocationServices.getGeofencingClient(context).removeGeofences(listOf(registrationId))
    }

    fun clearConnectedTarget(context: Context, registrationId: String) {
        // Without this record, the next geofence exit is no longer treated as a connected device
        // moving along.
        prefs(context).edit().remove(connectedKey(registrationId)).apply()
    }

    fun saveConnectedTarget(context: Context, target: ConnectedTarget) {
        // connectedAtMs was stamped when the payload was parsed, and that time opens the
        // two-minute window checked by isConnectedTargetFresh.
        prefs(context)
            .edit()
            .putString(connectedKey(target.registrationId), target.toJson().toString())
            .apply()
    }

    fun onGeofenceExit(context: Context, registrationId: String, location: Location?) {
        // getAnchor returns null both for a missing key (for example after disarm) and for JSON
        // that no longer parses; both are logged and end here.
        val anchor = getAnchor(context, registrationId) ?: run {
            NativeEventLogger.log(
                context,
                "warning",
                "native.find_pocket",
                "geofence_exit_missing_anchor",
                mapOf("registration_id" to registrationId),
            )
            return
        }
        logInfo(
            context,
            "geofence_exit",
            anchor,
            mapOf("has_triggering_location" to (location != null)),
        )
        // A connection reported within the last two minutes means the device travelled with the
        // phone. The anchor moves to the triggering location when one is given, and the fence is
        // re-registered there, so the next exit is measured from the new spot.
        if (isConnectedTargetFresh(context, registrationId)) {
            val suppressedAnchor = location?.let {
                anchor.withLocation(it.latitude, it.longitude)
            } ?: anchor
            logInfo(context, "geofence_exit_suppressed_connected_target", suppressedAnchor)
            prefs(context)
                .edit()
                .putString(anchorKey(registrationId), suppressedAnchor.toJson().toString())
                .apply()
            registerGeofence(context, suppressedAnchor)
            return
        }
        // Uses the stored anchor position, not the triggering location, to decide whether the
        // device was left somewhere trusted.
        if (isInTrustedPlace(context, anchor.latitude, anchor.longitude)) {
            logInfo(context, "geofence_exit_suppressed_trusted_place", anchor)
            return
        }
        if (isInCooldown(context, registrationId)) {
            logInfo(context, "geofence_exit_suppressed_cooldown", anchor)
            return
        }
        // Reached only when no suppression applies; the scan then decides between re-arming and
        // notifying.
        startConfirmationScan(context, anchor)
    }

    fun hasFineLocationPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    private fun handleMethodCall(
        context: Context,
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        // Each branch answers result exactly once, either success(null) or an error code. Work
        // runs on applicationContext because callbacks and timers keep the context for seconds
        // after the call returns.
        when (call.method) {
            "arm" -> {
                arm(context.applicationContext, argumentsMap(call))
                result.success(null)
            }

            "disarm" -> {
                val registrationId = call.argument<String>("registrationId")
                // A missing or blank id is rejected before any preference is touched.
                if (registrationId.isNullOrBlank()) {
                    result.error("invalid_request", "registrationId is required", null)
                    return
                }
                disarm(context.applicationContext, registrationId)
                result.success(null)
            }

            "requestConfirmationScan" -> {
                // Starts a scan without the geofence-exit checks; notifyLeftBehind still applies
                // the trusted-place and cooldown checks if the device is not found.
                val anchor = LeftBehindAnchor.fromPayload(argumentsMap(call))
                if (anchor == null) {
                    result.error("invalid_anchor", "Anchor payload is invalid", null)
                    return
                }
                startConfirmationScan(context.applicationContext, anchor)
                result.success(null)
            }

            "clearConnectedTarget" -> {
                val registrationId = call.argument<String>("registrationId")
                if (registrationId.isNullOrBlank()) {
                    result.error("invalid_request", "registrationId is required", null)
                    return
                }
                clearConnectedTarget(context.applicationContext, registrationId)
                result.success(null)
            }

            "markConnectedTarget" -> {
                // The target is stamped with the current time, not a time sent from Dart.
                val target = ConnectedTarget.fromPayload(argumentsMap(call))
                if (target == null) {
                    result.error("invalid_target", "Connected target payload is invalid", null)
                    return
                }
                saveConnectedTarget(context.applicationContext, target)
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    fun startConfirmationScan(context: Context, anchor: LeftBehindAnchor) {
        // Without scan permission or a scanner, the device counts as not found and goes straight
        // to the notification path.
        if (!hasBluetoothScanPermission(context)) {
            logWarning(context, "confirmation_scan_missing_bluetooth_permission", anchor)
            notifyLeftBehind(context, anchor, shouldRegisterGeofence = false)
            return
        }
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        // Falls back to the default adapter when the system service is not a BluetoothManager.
        val scanner = bluetoothManager?.adapter?.bluetoothLeScanner ?: BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner
        if (scanner == null) {
            logWarning(context, "confirmation_scan_scanner_unavailable", anchor)
            notifyLeftBehind(context, anchor, shouldRegisterGeofence = false)
            return
        }

        // The scan begins only from the afterDisconnect callback, so it never overlaps the GATT
        // attempt, whichever path disconnectThenRun takes.
        disconnectThenRun(context, anchor) {
            startScan(context, anchor, scanner)
        }
    }

    private fun startScan(
        context: Context,
        anchor: LeftBehindAnchor,
        scanner: BluetoothLeScanner,
    ) {
        logInfo(context, "confirmation_scan_started", anchor)
        // The main-looper handler carries the timeout that ends an unanswered scan.
        val handler = Handler(Looper.getMainLooper())
        // A one-element array lets the scan callback and the posted timeout share a mutable flag,
        // so only the first outcome acts.
        val done = booleanArrayOf(false)
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Results after the first outcome, and results that do not match the anchor, are
                // ignored.
                if (done[0] || !matchesAnchor(anchor, result)) return
                done[0] = true
                logInfo(
                    context,
                    "confirmation_scan_matched",
                    anchor,
                    mapOf(
                        "callback_type" to callbackType,
                        "rssi" to result.rssi,
                    ),
                )
                try {
                    // stopScan needs the same callback object that started the scan, hence this.
                    scanner.stopScan(this)
                } catch (_: SecurityException) {
                }
                // A match means the device is still nearby. The fence is re-registered at the
                // stored anchor location, and nothing is written or posted.
                registerGeofence(context, anchor)
            }

            override fun onScanFailed(errorCode: Int) {
                if (done[0]) return
                done[0] = true
                logWarning(
                    context,
                    "confirmation_scan_failed",
                    anchor,
                    mapOf("code" to errorCode),
                )
                notifyLeftBehind(context, anchor, shouldRegisterGeofence = false)
            }
        }
        // Android pauses a scan without filters while the screen is off, so the scan asks for the
        // anchor's address and its model string as the advertised name. matchesAnchor still
        // checks each result.
        val filters = listOfNotNull(
            anchor.macAddress?.replace(":", "")?.uppercase()?.chunked(2)?.joinToString(":")
                ?.takeIf { BluetoothAdapter.checkBluetoothAddress(it) }
                ?.let { ScanFilter.Builder().setDeviceAddress(it).build() },
            anchor.modelString?.takeIf { it.isNotBlank() }?.let { ScanFilter.Builder().setDeviceName(it).build() },
        )
        // For example, a stored address aabbccddeeff becomes AA:BB:CC:DD:EE:FF for the filter. An
        // address that fails checkBluetoothAddress adds no filter, and with neither field set the
        // list is empty and the scan is unfiltered.
        try {
            scanner.startScan(filters, ScanSettings.Builder().build(), callback)
            // After 15,000 ms without a match or failure, the scan is stopped and the device is
            // treated as left behind.
            handler.postDelayed({
                if (done[0]) return@postDelayed
                done[0] = true
                try {
                    scanner.stopScan(callback)
                } catch (_: SecurityException) {
                }
                logWarning(
                    context,
                    "confirmation_scan_timeout",
                    anchor,
                    mapOf("scan_window_ms" to CONFIRMATION_SCAN_WINDOW_MS),
                )
                notifyLeftBehind(context, anchor, shouldRegisterGeofence = false)
            }, CONFIRMATION_SCAN_WINDOW_MS)
        } catch (_: SecurityException) {
            // startScan threw before the timeout was posted, so no timer is pending and the
            // notification path runs at once.
            logWarning(context, "confirmation_scan_security_exception", anchor)
            notifyLeftBehind(context, anchor, shouldRegisterGeofence = false)
        }
    }

    /**
     * Every path below ends by calling afterDisconnect. The GATT paths reach it through
     * disconnectGatt, whose done guard limits it to one call.
     */
    private fun disconnectThenRun(
        context: Context,
        anchor: LeftBehindAnchor,
        afterDisconnect: () -> Unit,
    ) {
        // An address that fails checkBluetoothAddress skips the disconnect step but still
        // continues to the scan.
        val macAddress = anchor.macAddress?.takeIf { BluetoothAdapter.checkBluetoothAddress(it) }
        if (macAddress == null) {
            logInfo(
                context,
                "confirmation_scan_disconnect_skipped",
                anchor,
                mapOf("reason" to "missing_mac_address"),
            )
            afterDisconnect()
            return
        }
        if (!hasBluetoothConnectPermission(context)) {
            logWarning(context, "confirmation_scan_disconnect_missing_permission", anchor)
            afterDisconnect()
            return
        }
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = bluetoothManager?.adapter ?: BluetoothAdapter.getDefaultAdapter()
        // getRemoteDevice throws IllegalArgumentException on a malformed address, which is treated
        // like an unavailable adapter.
        val device = try {
            adapter?.getRemoteDevice(macAddress)
        } catch (_: IllegalArgumentException) {
            null
        }
        if (device == null) {
            logWarning(context, "confirmation_scan_disconnect_unavailable", anchor)
            afterDisconnect()
            return
        }

        val done = booleanArrayOf(false)
        // Declared outside the try so the timeout lambda can reach the handle that connectGatt
        // returns.
        var gatt: BluetoothGatt? = null
        val handler = Handler(Looper.getMainLooper())
        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                // A connected or connecting state is torn down and logged as a stale connection.
                if (newState == BluetoothProfile.STATE_CONNECTED || newState == BluetoothProfile.STATE_CONNECTING) {
                    disconnectGatt(
                        done = done,
                        context = context,
                        anchor = anchor,
                        gatt = g,
                        afterDisconnect = afterDisconnect,
                        event = "confirmation_scan_disconnected_stale_connection",
                        params = mapOf("status" to status, "state" to newState),
                    )
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A disconnected state means there was nothing to drop; the handle is still
                    // closed and the flow continues.
                    disconnectGatt(
                        done = done,
                        context = context,
                        anchor = anchor,
                        gatt = g,
                        afterDisconnect = afterDisconnect,
                        event = "confirmation_scan_disconnect_not_connected",
                        params = mapOf("status" to status, "state" to newState),
                    )
                }
            }
        }

        logInfo(context, "confirmation_scan_disconnect_requested", anchor)
        try {
            // autoConnect false asks for a direct connection attempt over the LE transport rather
            // than waiting for the device to appear.
            gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
            // If no state callback arrives within 1,000 ms, the timer finishes the step, so the
            // scan starts at most about a second late.
            handler.postDelayed({
                disconnectGatt(
                    done = done,
                    context = context,
                    anchor = anchor,
                    gatt = gatt,
                    afterDisconnect = afterDisconnect,
                    event = "confirmation_scan_disconnect_timeout",
                    params = mapOf("delay_ms" to CONFIRMATION_SCAN_DISCONNECT_DELAY_MS),
                )
            }, CONFIRMATION_SCAN_DISCONNECT_DELAY_MS)
        } catch (_: SecurityException) {
            logWarning(context, "confirmation_scan_disconnect_security_exception", anchor)
            afterDisconnect()
        }
    }

    /**
     * Shared finish for the state callback and the timeout. After the guard it disconnects and
     * closes the handle, then runs afterDisconnect on whichever thread won. The null-safe calls
     * cover connectGatt having returned null.
     */
    private fun disconnectGatt(
        done: BooleanArray,
        context: Context,
        anchor: LeftBehindAnchor,
        gatt: BluetoothGatt?,
        afterDisconnect: () -> Unit,
        event: String,
        params: Map<String, Any?>,
    ) {
        // The state callback comes on a binder thread and the timer on the main thread.
        synchronized(done) {
            if (done[0]) return
            done[0] = true
        }
        logInfo(context, event, anchor, params)
        try {
            gatt?.disconnect()
        } catch (_: SecurityException) {
        }
        try {
            gatt?.close()
        } catch (_: SecurityException) {
        }
        afterDisconnect()
    }

    private fun matchesAnchor(anchor: LeftBehindAnchor, result: ScanResult): Boolean {
        // Any exception reading the address counts as no address; colons and case are dropped
        // before comparing.
        val scanAddress = runCatching { result.device.address }
            .getOrNull()
            ?.replace(":", "")
            ?.uppercase()
        val anchorAddress = anchor.macAddress
            ?.replace(":", "")
            ?.uppercase()
        // For example, an anchor address aa:bb:cc:dd:ee:ff and a scanned AA:BB:CC:DD:EE:FF both
        // become AABBCCDDEEFF and match.
        if (!anchorAddress.isNullOrBlank() && scanAddress == anchorAddress) {
            return true
        }

        // The name in the advertising record is preferred; the device's cached name is the
        // fallback.
        val name = result.scanRecord?.deviceName
            ?: runCatching { result.device.name }.getOrNull()
        val modelString = anchor.modelString
        // This is a case-insensitive substring test: a model string X1 matches an advertised name
        // "my x1 tag". A blank name or model never matches.
        return !name.isNullOrBlank() && !modelString.isNullOrBlank() && name.contains(modelString, ignoreCase = true)
    }

    private fun notifyLeftBehind(
        context: Context,
        anchor: LeftBehindAnchor,
        shouldRegisterGeofence: Boolean,
    ) {
        // With true, the device counts as found and the fence is re-armed instead of alerting.
        if (shouldRegisterGeofence) {
            registerGeofence(context, anchor)
            return
        }
        // These checks run again here because a scan started over the method channel never passed
        // through onGeofenceExit, and up to 15 seconds can pass during a scan.
        if (isInTrustedPlace(context, anchor.latitude, anchor.longitude)) {
            logInfo(context, "notification_suppressed_trusted_place", anchor)
            return
        }
        if (isInCooldown(context, anchor.registrationId)) {
            logInfo(context, "notification_suppressed_cooldown", anchor)
            return
        }
        logWarning(context, "left_behind_notification_requested", anchor)
        // The alert time is written only when a notification was actually posted, so missing
        // notification permission does not start a cooldown.
        if (!postLeftBehindNotification(context, anchor)) return
        prefs(context)
            .edit()
            .putLong(lastAlertKey(anchor.registrationId), System.currentTimeMillis())
            .apply()
    }

    private fun registerGeofence(context: Context, anchor: LeftBehindAnchor) {
        // Without fine location, no fence is added and the device is no longer watched until
        // another call registers one.
        if (!hasFineLocationPermission(context)) {
            logWarning(context, "geofence_missing_location_permission", anchor)
            return
        }
        val client = LocationServices.getGeofencingClient(context)
        // The request id is the registration id, so adding a fence again for the same id replaces
        // the earlier one and disarm can remove it by id.
        val geofence = Geofence.Builder()
            .setRequestId(anchor.registrationId)
            .setCircularRegion(anchor.latitude, anchor.longitude, 30f)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .build()
        // No initial trigger
        val request = GeofencingRequest.Builder()
            .setInitialTrigger(0)
            .addGeofence(geofence)
            .build()
        // Registration completes asynchronously; success and failure are only logged, and the
        // caller is not told.
        client.addGeofences(request, geofencePendingIntent(context))
            .addOnSuccessListener {
                logInfo(context, "geofence_registered", anchor)
            }
            .addOnFailureListener {
                logWarning(
                    context,
                    "geofence_registration_failed",
                    anchor,
                    mapOf("error" to it.message),
                )
            }
    }

    private fun postLeftBehindNotification(context: Context, anchor: LeftBehindAnchor): Boolean {
        // Creating a channel that already exists does not replace it, so calling this before every
        // post is harmless.
        createNotificationChannel(context)
        // Only Android 13 and later require the runtime notification permission; this is the only
        // case that returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            logWarning(context, "notification_missing_permission", anchor)
            return false
        }

        // A missing or blank display name falls back to a fixed product word.
        val displayName = anchor.notificationDisplayName?.takeIf { it.isNotBlank() } ?: "Trinket"
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(notificationIcon(context))
            .setContentTitle("You may have left $displayName behind")
            .setContentText("$displayName was last seen nearby and is no longer detected.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        // The id comes from the registration id's hash, so a repeat alert for the same device
        // replaces its earlier notification.
        NotificationManagerCompat.from(context).notify(anchor.registrationId.hashCode(), notification)
        logInfo(context, "notification_posted", anchor)
        return true
    }

    private fun logInfo(
        context: Context,
        message: String,
        anchor: LeftBehindAnchor,
        params: Map<String, Any?> = emptyMap(),
    ) {
        NativeEventLogger.log(
            context,
            "info",
            "native.find_pocket",
            message,
            buildLogParams(anchor, params),
        )
    }

    private fun logWarning(
        context: Context,
        message: String,
        anchor: LeftBehindAnchor,
        params: Map<String, Any?> = emptyMap(),
    ) {
        NativeEventLogger.log(
            context,
            "warning",
            "native.find_pocket",
            message,
            buildLogParams(anchor, params),
        )
    }

    private fun buildLogParams(
        anchor: LeftBehindAnchor,
        params: Map<String, Any?>,
    ): Map<String, Any?> {
        // Device identifiers are logged only as has_ flags, never as values. params come after the
        // plus, so a caller key with the same name overrides a base key.
        return mapOf(
            "user_id" to anchor.userId,
            "registration_id" to anchor.registrationId,
            "model_string" to anchor.modelString,
            "has_mac_address" to !anchor.macAddress.isNullOrBlank(),
            "has_android_id" to !anchor.androidId.isNullOrBlank(),
            "has_ios_id" to !anchor.iosId.isNullOrBlank(),
        ) + params
    }

    private fun argumentsMap(call: MethodCall): Map<String, Any?> {
        // Arguments that are not a map become an empty map, which both fromPayload methods reject.
        return call.arguments as? Map<String, Any?> ?: emptyMap()
    }

    private fun isConnectedTargetFresh(context: Context, registrationId: String): Boolean {
        val json = prefs(context).getString(connectedKey(registrationId), null) ?: return false
        val target = runCatching { ConnectedTarget.fromJson(JSONObject(json)) }.getOrNull() ?: return false
        // For example, connectedAtMs 1,000,000 and now 1,120,000 gives 120,000, equal to the
        // limit, so it is still fresh; one millisecond later it is not. A missing timestamp reads
        // as 0 and is never fresh.
        return System.currentTimeMillis() - target.connectedAtMs <= CONNECTED_SUPPRESSION_MS
    }

    private fun isInTrustedPlace(context: Context, latitude: Double, longitude: Double): Boolean {
        val json = prefs(context).getString(TRUSTED_PLACES_KEY, null) ?: return false
        val places = runCatching { JSONArray(json) }.getOrNull() ?: return false
        // Each entry is expected as an object with latitude and longitude. Non-object entries are
        // skipped. A missing coordinate reads as NaN, and a NaN distance fails the comparison, so
        // that entry never matches.
        for (i in 0 until places.length()) {
            val place = places.optJSONObject(i) ?: continue
            val distance = distanceMeters(
                latitude,
                longitude,
                place.optDouble("latitude"),
                place.optDouble("longitude"),
            )
            if (distance <= TRUSTED_PLACE_RADIUS_METERS) {
                return true
            }
        }
        return false
    }

    private fun isInCooldown(context: Context, registrationId: String): Boolean {
        val lastAlertMs = prefs(context).getLong(lastAlertKey(registrationId), 0L)
        // 0 means no alert yet. For example, a last alert at 1,000,000 and now 11,800,000 gives
        // 10,800,000, which is not below the limit, so the cooldown has ended.
        return lastAlertMs > 0 && System.currentTimeMillis() - lastAlertMs < NOTIFICATION_COOLDOWN_MS
    }

    private fun hasBluetoothConnectPermission(context: Context): Boolean {
        // BLUETOOTH_CONNECT exists only from Android 12, so older versions count as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    }

    private fun hasBluetoothScanPermission(context: Context): Boolean {
        // Likewise, BLUETOOTH_SCAN is checked only on Android 12 and later.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
    }

    private fun createNotificationChannel(context: Context) {
        // Notification channels exist only from Android 8; on older versions the builder ignores
        // the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Find Trinket",
            NotificationManager.IMPORTANCE_HIGH,
        )
        channel.description = "Alerts when your Trinket may have been left behind."
        manager.createNotificationChannel(channel)
    }

    private fun notificationIcon(context: Context): Int {
        // getIdentifier returns 0 when the app has no drawable by that name.
        val icon = context.resources.getIdentifier(
            "ic_notification",
            "drawable",
            context.packageName,
        )
        if (icon != 0) {
            return icon
        }
        // A platform icon keeps the notification valid when the app icon is absent.
        return android.R.drawable.ic_dialog_info
    }

    private fun getAnchor(context: Context, registrationId: String): LeftBehindAnchor? {
        // A missing key or unparsable JSON yields null rather than an exception.
        return prefs(context)
            .getString(anchorKey(registrationId), null)
            ?.let { json ->
                runCatching { LeftBehindAnchor.fromJson(JSONObject(json)) }.getOrNull()
            }
    }

    private fun geofencePendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, FindPocketLeftBehindGeofenceReceiver::class.java)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        // One fixed request code for every fence, so all registrations share one PendingIntent.
        // FLAG_UPDATE_CURRENT keeps it current. It is mutable, as Google Play services fills the
        // geofencing event into it.
        return PendingIntent.getBroadcast(context, GEOFENCE_REQUEST_CODE, intent, flags)
    }

    /**
     * Every record, including trusted places, shares this one private file.
     */
    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The prefixes keep the three per-device record kinds apart under one registration id.
     */
    private fun anchorKey(registrationId: String) = "anchor.$registrationId"

    private fun connectedKey(registrationId: String) = "connected.$registrationId"

    private fun lastAlertKey(registrationId: String) = "last_alert.$registrationId"

    // Haversine distance in meters.
    private fun distanceMeters(
        lat1: Double,
        lon1: Double,
        lat2: Double,
        lon2: Double,
    ): Double {
        // Uses the mean Earth radius. For example, 0.001 degrees of latitude gives about 111
        // meters, inside the 150-meter trusted radius.
        val radiusMeters = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(lat1)) *
            cos(Math.toRadians(lat2)) *
            sin(dLon / 2).let { it * it }
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return radiusMeters * c
    }

    private const val PREFS_NAME = "find_pocket_left_behind"
    private const val CHANNEL_ID = "find_pocket_left_behind"
    private const val TRUSTED_PLACES_KEY = "trusted_places"
    private const val GEOFENCE_REQUEST_CODE = 4017
    /**
     * This 15-second window bounds how long a confirmation scan waits before treating the device
     * as absent.
     */
    private const val CONFIRMATION_SCAN_WINDOW_MS = 15_000L
    /**
     * The GATT step gets one second before the scan goes ahead anyway.
     */
    private const val CONFIRMATION_SCAN_DISCONNECT_DELAY_MS = 1_000L
    /**
     * Trusted places use 150 meters, five times the 30-meter fence radius.
     */
    private const val TRUSTED_PLACE_RADIUS_METERS = 150.0
    /**
     * 3 × 60 × 60 × 1000 = 10,800,000 ms, three hours between alerts for one device.
     */
    private const val NOTIFICATION_COOLDOWN_MS = 3 * 60 * 60 * 1000L
    /**
     * 2 × 60 × 1000 = 120,000 ms, two minutes after a reported connection.
     */
    private const val CONNECTED_SUPPRESSION_MS = 2 * 60 * 1000L

    /**
     * A device recently reported as connected. Its JSON nests the identifiers under device, the
     * same shape as the channel payload.
     */
    data class ConnectedTarget(
        val registrationId: String,
        val modelString: String?,
        val macAddress: String?,
        val androidId: String?,
        val iosId: String?,
        val connectedAtMs: Long,
    ) {
        fun toJson(): JSONObject = JSONObject()
            .put(
                "device",
                JSONObject()
                    .put("registrationId", registrationId)
                    .put("modelString", modelString)
                    .put("macAddress", macAddress)
                    .put("androidId", androidId)
                    .put("iosId", iosId),
            )
            .put("connectedAtMs", connectedAtMs)

        companion object {
            // Only registrationId is required. The timestamp comes from the clock at parse time,
            // not from the payload.
            fun fromPayload(payload: Map<String, Any?>): ConnectedTarget? {
                val device = payload["device"] as? Map<String, Any?> ?: return null
                val registrationId = device["registrationId"]?.toString()?.takeIf { it.isNotBlank() }
                    ?: return null
                return ConnectedTarget(
                    registrationId = registrationId,
                    modelString = device["modelString"]?.toString(),
                    macAddress = device["macAddress"]?.toString(),
                    androidId = device["androidId"]?.toString(),
                    iosId = device["iosId"]?.toString(),
                    connectedAtMs = System.currentTimeMillis(),
                )
            }

            fun fromJson(json: JSONObject): ConnectedTarget? {
                val device = json.optJSONObject("device") ?: return null
                // A value that was null when saved is left out by JSONObject.put and reads back as
                // an empty string, and a saved literal null text also reads back as null.
                val registrationId = device.optString("registrationId").takeUnless { it.isBlank() }
                    ?: return null
                return ConnectedTarget(
                    registrationId = registrationId,
                    modelString = device.optString("modelString").takeUnless { it.isBlank() || it == "null" },
                    macAddress = device.optString("macAddress").takeUnless { it.isBlank() || it == "null" },
                    androidId = device.optString("androidId").takeUnless { it.isBlank() || it == "null" },
                    iosId = device.optString("iosId").takeUnless { it.isBlank() || it == "null" },
                    connectedAtMs = json.optLong("connectedAtMs", 0L),
                )
            }
        }
    }

    /**
     * The device identity and the coordinates its fence is centered on, as stored in prefs and
     * sent over the channel.
     */
    data class LeftBehindAnchor(
        val userId: String,
        val registrationId: String,
        val modelString: String?,
        val notificationDisplayName: String?,
        val macAddress: String?,
        val androidId: String?,
        val iosId: String?,
        val latitude: Double,
        val longitude: Double,
    ) {
        fun toJson(): JSONObject = JSONObject()
            .put("userId", userId)
            .put(
                "device",
                JSONObject()
                    .put("registrationId", registrationId)
                    .put("modelString", modelString)
                    .put("notificationDisplayName", notificationDisplayName)
                    .put("macAddress", macAddress)
                    .put("androidId", androidId)
                    .put("iosId", iosId),
            )
            .put(
                "location",
                JSONObject()
                    .put("latitude", latitude)
                    .put("longitude", longitude),
            )

        /**
         * Keeps every identity field and moves only the coordinates.
         */
        fun withLocation(latitude: Double, longitude: Double): LeftBehindAnchor {
            return copy(latitude = latitude, longitude = longitude)
        }

        companion object {
            /**
             * userId, registrationId and both coordinates are required. Other fields are optional
             * and converted with toString.
             */
            fun fromPayload(payload: Map<String, Any?>): LeftBehindAnchor? {
                val device = payload["device"] as? Map<String, Any?> ?: return null
                val location = payload["location"] as? Map<String, Any?> ?: return null
                val registrationId = device["registrationId"]?.toString()?.takeIf { it.isNotBlank() }
                    ?: return null
                val userId = payload["userId"]?.toString()?.takeIf { it.isNotBlank() }
                    ?: return null
                // as? Number accepts integer or floating values from the channel; coordinates sent
                // as strings reject the payload.
                val latitude = (location["latitude"] as? Number)?.toDouble() ?: return null
                val longitude = (location["longitude"] as? Number)?.toDouble() ?: return null
                return LeftBehindAnchor(
                    userId = userId,
                    registrationId = registrationId,
                    modelString = device["modelString"]?.toString(),
                    notificationDisplayName = device["notificationDisplayName"]?.toString(),
                    macAddress = device["macAddress"]?.toString(),
                    androidId = device["androidId"]?.toString(),
                    iosId = device["iosId"]?.toString(),
                    latitude = latitude,
                    longitude = longitude,
                )
            }

            /**
             * Reads back what toJson wrote. Only the two nested objects are required; a missing id
             * reads as an empty string and a missing coordinate as NaN.
             */
            fun fromJson(json: JSONObject): LeftBehindAnchor? {
                val device = json.optJSONObject("device") ?: return null
                val location = json.optJSONObject("location") ?: return null
                val userId = json.optString("userId")
                val registrationId = device.optString("registrationId")
                return LeftBehindAnchor(
                    userId = userId,
                    registrationId = registrationId,
                    modelString = device.optString("modelString").takeUnless { it.isBlank() || it == "null" },
                    notificationDisplayName = device.optString("notificationDisplayName").takeUnless { it.isBlank() || it == "null" },
                    macAddress = device.optString("macAddress").takeUnless { it.isBlank() || it == "null" },
                    androidId = device.optString("androidId").takeUnless { it.isBlank() || it == "null" },
                    iosId = device.optString("iosId").takeUnless { it.isBlank() || it == "null" },
                    latitude = location.optDouble("latitude"),
                    longitude = location.optDouble("longitude"),
                )
            }
        }
    }
}
