package io.flutter.plugins

import core.device_info.DeviceInfoPlugin
import io.flutter.embedding.engine.FlutterEngine

/**
 * Registers the app's plugins with the engine. Flutter's tool writes this file in a real build.
 */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(DeviceInfoPlugin())
    }
}
