package ru.bellalin.mobile

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: launches MainActivity and, as the Dart side would, sends each method named in
 * -Dcalls=a,b,c on the channel android_device, printing one line per method.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!
        for (name in System.getProperty("calls", "model").split(",")) {
            engine.binaryMessenger.send("android_device", MethodCall(name), object : MethodChannel.Result {
                override fun success(result: Any?) = println("$name -> $result")
                override fun notImplemented() = println("$name -> not implemented")
            })
        }
    }
}
