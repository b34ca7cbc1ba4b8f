// Stand-in for the Flutter engine's method channel, call and result types.
package io.flutter.plugin.common

class MethodCall(val method: String)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodCallHandler(name, handler)

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }
}
