// Stand-in for the Flutter engine's messenger: one handler per channel name, and the Dart side's
// entry that hands a call on a named channel to its handler. No codec or threads.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** What the Dart side does: a channel with no handler answers notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
