/*
 * Drives MainActivity's method channel from Kotlin as the Dart side would, for both the example
 * run and the tests. Constructing a DartSide builds and sets up the activity under Robolectric.
 * call then wraps the method and its arguments in a MethodCall, sends it through the engine's
 * binary messenger and turns whichever Result callback fires into a string.
 */
package leftbehind

import android.Manifest
import com.heypocket.app.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric

/**
 * Plays the app's Dart side for the example and the tests: starts MainActivity under Robolectric
 * and sends method calls on its channel, as the Dart side does.
 */
class DartSide {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Sends one call and returns its reply: "success", "error <code>: <message>" or "not implemented". */
    fun call(method: String, arguments: Any? = null): String {
        // Read right after send returns, so a reply given later leaves this text.
        var reply = "no reply"
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = "success"
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = "error $errorCode: $errorMessage"
            }

            override fun notImplemented() {
                reply = "not implemented"
            }
        }
        activity.flutterEngine!!.dartExecutor.binaryMessenger
            .send("find_pocket_left_behind", MethodCall(method, arguments), result)
        return reply
    }

    companion object {
        /** The permissions that the app asks the phone's user for. */
        val PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.POST_NOTIFICATIONS,
        )
    }
}
