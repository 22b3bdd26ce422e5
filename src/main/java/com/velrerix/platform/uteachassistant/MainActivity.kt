/*
 * Hosts the Flutter UI; once the parent has configured the engine, it passes the engine and itself
 * to EduBridgePlugin.register.
 */
package com.velrerix.platform.uteachassistant

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        EduBridgePlugin.register(flutterEngine, this)
    }
}
