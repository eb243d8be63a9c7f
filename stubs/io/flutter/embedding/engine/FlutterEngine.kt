// Stand-in for Flutter's FlutterEngine and its DartExecutor (no registry here serves Flutter's
// embedding): the engine only carries the messenger that the Dart side's calls come through.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

/**
 * Context is ignored, though Flutter's engine uses it at startup.
 */
@Suppress("UNUSED_PARAMETER")
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
