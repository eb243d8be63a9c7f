/*
 * Hosts the Flutter UI; after Flutter's own engine setup it lets LeftBehindManager register its
 * method channel on that engine.
 */
package com.heypocket.app

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import leftbehind.LeftBehindManager

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        LeftBehindManager.registerChannel(this, flutterEngine)
    }
}
