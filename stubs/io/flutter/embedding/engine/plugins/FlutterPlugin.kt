// Stand-in for the Flutter engine's plugin interface.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

/**
 * Unlike Flutter's, this binding carries only the application context and messenger, not the
 * engine or its registries.
 */
interface FlutterPlugin {
    fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding)
    fun onDetachedFromEngine(flutterPluginBinding: FlutterPluginBinding)

    class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)
}
