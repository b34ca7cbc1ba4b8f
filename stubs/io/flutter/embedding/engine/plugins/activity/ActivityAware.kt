// Stand-in for the Flutter engine's interface of plugins that use the host activity.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

class ActivityPluginBinding(val activity: Activity)
