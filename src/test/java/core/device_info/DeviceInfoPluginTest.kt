/*
 * Drives the device-info plugin along the path the Dart side would use: each call sends a
 * MethodCall on the android_device channel of the engine MainActivity owns, and returns the
 * handler's answer. Robolectric shadows and configuration qualifiers fix the device state, so each
 * expected value is a known input traced through the plugin. The helpers run after the activity is
 * set up and before the call they feed, so the results show the plugin reading state when called.
 */
package core.device_info

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.view.inputmethod.InputMethodSubtype
import com.android.internal.view.IInputMethodManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers
import ru.bellalin.mobile.MainActivity
import java.io.File
import java.lang.reflect.Proxy

/** Reaches the plugin only as the app joins it: MainActivity, its engine and the channel. */
@RunWith(RobolectricTestRunner::class)
class DeviceInfoPluginTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity, engine and
     * shadow state.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!

    /**
     * The reply is read straight after send. This works because the messenger runs the handler on
     * the same thread before send returns; a handler that answered later would make this return
     * null.
     */
    private fun call(method: String): Any? {
        var reply: Any? = null
        activity.flutterEngine!!.binaryMessenger.send("android_device", MethodCall(method), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            // Maps notImplemented to a sentinel, so it can be told apart from a success whose
            // value is null.
            override fun notImplemented() { reply = NOT_IMPLEMENTED }
        })
        return reply
    }

    private fun setIdentity() {
        ShadowBuild.setModel("Pixel 8")
        ShadowBuild.setDevice("shiba")
        ShadowBuild.setVersionRelease("14")
    }

    private fun setRam(bytes: Long) {
        // totalMem is in bytes, and the plugin turns it into GiB.
        val memory = ActivityManager.MemoryInfo().apply { totalMem = bytes }
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
    }

    private fun setTransports(vararg transports: Int) {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        transports.forEach { shadowOf(capabilities).addTransportType(it) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    @Test
    fun identity() {
        setIdentity()
        // setIdentity does not set 35; it comes from the SDK level the test runs under.
        assertEquals(listOf("Pixel 8", "shiba", "Android 14", 35), listOf(call("model"), call("deviceName"), call("os"), call("api")))
    }

    @Test
    fun ramIsTotalMemoryInGibRoundedHalfUp() {
        // 8053063680 is 7.5 × 1073741824, which rounds up to 8; 7945689497 is just under 7.4 GiB,
        // which rounds down to 7.
        setRam(8053063680)
        assertEquals(8, call("ram"))
        setRam(7945689497)
        assertEquals(7, call("ram"))
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun deviceInfo() {
        setIdentity()
        // 4294967296 is exactly 4 GiB, shown as "4Gb".
        setRam(4294967296)
        assertEquals(
            "Device: shiba, Model: Pixel 8, OS: Android 14, API: 35, Ram: 4Gb, Screen resolution: 1920x1080",
            call("deviceInfo")
        )
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun screen() {
        // xxhdpi means 480 dpi and density 3.0 (480/160), so 640dp × 3 = 1920 and 360dp × 3 = 1080
        // pixels, with the larger side first.
        assertEquals("1920x1080", call("screenResolution"))
        assertEquals(listOf("1920", "1080", "480", "3.0", "3.0", "480.0", "480.0"), call("screenInfo"))
        assertEquals(3.0f, call("density"))
        assertEquals(480, call("densityDpi"))
    }

    @Test
    @Config(qualifiers = "ru-rRU")
    fun languages() {
        val keyboard = InputMethodInfo("kb", "kb.Ime", "Keyboard", null)
        val imm = activity.getSystemService(InputMethodManager::class.java)!!
        shadowOf(imm).setEnabledInputMethodInfoList(listOf(keyboard))
        // Robolectric has no shadow for the enabled subtypes, so the service that answers them is
        // replaced for this test.
        val invoker = Class.forName("android.view.inputmethod.IInputMethodManagerGlobalInvoker")
        // The real service is kept so the proxy can forward other calls to it and so it can be put
        // back afterwards.
        val service = ReflectionHelpers.getStaticField<IInputMethodManager>(invoker, "sServiceCache")
        // Repeats "en-US" and has one subtype whose tag is empty but whose locale is de_DE. The
        // expected list therefore shows that duplicates are dropped and that an empty tag falls
        // back to the subtype locale.
        val subtypes = listOf("en-US" to "", "" to "de_DE", "en-US" to "").map { (tag, locale) ->
            InputMethodSubtype.InputMethodSubtypeBuilder().setLanguageTag(tag).setSubtypeLocale(locale).build()
        }
        // The proxy answers only the subtype query for this keyboard's id and forwards every other
        // method to the real service.
        val keyboardService = Proxy.newProxyInstance(invoker.classLoader, arrayOf(IInputMethodManager::class.java)) { _, method, args ->
            if (method.name == "getEnabledInputMethodSubtypeList" && args[0] == keyboard.id) subtypes
            else method.invoke(service, *(args ?: emptyArray()))
        }
        ReflectionHelpers.setStaticField(invoker, "sServiceCache", keyboardService)
        try {
            assertEquals(listOf("en-US", "de_DE"), call("getKeyboardLanguages"))
        } finally {
            // Restored in finally, so the real service returns even when the assertion fails.
            ReflectionHelpers.setStaticField(invoker, "sServiceCache", service)
        }
        // Comes from the ru-rRU qualifier, written with an underscore.
        assertEquals(listOf("ru_RU"), call("getPreferredLocales"))
    }

    @Test
    fun wifiNetwork() {
        // Both transports are set, and the expected "Wi-Fi" shows that Wi-Fi wins over cellular.
        setTransports(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        )
        val wifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(wifiInfo).setLinkSpeed(433)
        shadowOf(activity.getSystemService(WifiManager::class.java)).setConnectionInfo(wifiInfo)
        shadowOf(activity.baseContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setNetworkOperatorName("MTS")
        assertEquals(listOf("Wi-Fi", "433 Mbps", "MTS"), listOf(call("networkType"), call("networkSpeed"), call("networkOperatorNameFirst")))
    }

    @Test
    fun otherNetworks() {
        setTransports(NetworkCapabilities.TRANSPORT_CELLULAR)
        // No Wi-Fi connection info is set here, so the speed is expected to be "Unknown".
        assertEquals(listOf("4G", "Unknown"), listOf(call("networkType"), call("networkSpeed")))
        setTransports(NetworkCapabilities.TRANSPORT_ETHERNET)
        assertEquals("Unknown", call("networkType"))
    }

    @Test
    fun fontsAreTtfAndOtfNamesInTheFontFolders() {
        val dir = File("/system/font")
        // Deletes only what the test creates: the font folder when /system already exists,
        // otherwise all of /system.
        val created = if (File("/system").exists()) dir else File("/system")
        try {
            dir.mkdirs()
            listOf("a.ttf", "b.otf", "c.xml").forEach { File(dir, it).writeText("") }
            // Compared as a set, so the order of the listing does not matter; c.xml is left out as
            // neither .ttf nor .otf.
            assertEquals(setOf("a.ttf", "b.otf"), (call("getFonts") as List<*>).toSet())
        } finally {
            created.deleteRecursively()
        }
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals(NOT_IMPLEMENTED, call("modle"))
    }

    @Test
    fun destroyLeavesTheChannelWithoutHandler() {
        // Destroying detaches the plugins from the engine. The test expects no handler to remain,
        // so the messenger answers notImplemented.
        controller.pause().stop().destroy()
        assertEquals(NOT_IMPLEMENTED, call("model"))
    }

    private companion object {
        /**
         * A fresh object compared by identity, so it cannot equal any real reply.
         */
        val NOT_IMPLEMENTED = Any()
    }
}
