// Stand-in for Flutter's FlutterActivity (no registry here serves Flutter's embedding): it creates
// the engine in onCreate and hands it to configureFlutterEngine. There is no Dart VM and no view.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this).also { configureFlutterEngine(it) }
    }

    /**
     * Empty in this stub, while Flutter's version registers the generated plugins with the engine.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
