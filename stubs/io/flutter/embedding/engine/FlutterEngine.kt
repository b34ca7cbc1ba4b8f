// Stand-in for the Flutter engine: it holds the messenger and attaches the plugins that are added
// to it, and detaches them again when it is destroyed.
package io.flutter.embedding.engine

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(private val activity: Activity) {
    val binaryMessenger = BinaryMessenger()
    val plugins = Plugins()

    inner class Plugins {
        private val added = mutableListOf<FlutterPlugin>()
        private val binding = FlutterPlugin.FlutterPluginBinding(activity.applicationContext, binaryMessenger)

        fun add(plugin: FlutterPlugin) {
            added.add(plugin)
            plugin.onAttachedToEngine(binding)
            (plugin as? ActivityAware)?.onAttachedToActivity(ActivityPluginBinding(activity))
        }

        internal fun removeAll() {
            for (plugin in added) {
                (plugin as? ActivityAware)?.onDetachedFromActivity()
                plugin.onDetachedFromEngine(binding)
            }
            added.clear()
        }
    }

    fun destroy() = plugins.removeAll()
}
