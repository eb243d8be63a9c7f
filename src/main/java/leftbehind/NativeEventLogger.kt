/*
 * Logs each event as its message followed by the params map, tagged with the source.
 */
package leftbehind

import android.content.Context
import android.util.Log

/**
 * Writes the native side's events to Android's log, one entry a call, tagged with the source.
 */
object NativeEventLogger {
    @Suppress("UNUSED_PARAMETER")
    fun log(
        context: Context,
        level: String,
        source: String,
        message: String,
        params: Map<String, Any?>,
    ) {
        val entry = "$message $params"
        // Any level but exactly "warning" logs at info.
        if (level == "warning") Log.w(source, entry) else Log.i(source, entry)
    }
}
