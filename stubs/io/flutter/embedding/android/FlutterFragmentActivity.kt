// Stand-in for the Flutter embedding's host activity: it makes an engine for itself on create and
// destroys it on destroy.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterFragmentActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this).also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onDestroy() {
        flutterEngine?.destroy()
        super.onDestroy()
    }
}
