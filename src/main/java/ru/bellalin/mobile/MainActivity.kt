/*
 * Android activity that hosts the Flutter UI and connects the generated plugin registrations to
 * its engine.
 */
package ru.bellalin.mobile

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity : FlutterFragmentActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Without this call, Dart calls to plugin channels would find no Android handler.
        GeneratedPluginRegistrant.registerWith(flutterEngine)
    }
}
