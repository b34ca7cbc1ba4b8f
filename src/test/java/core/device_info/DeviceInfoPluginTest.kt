package core.device_info

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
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
import ru.bellalin.mobile.MainActivity
import java.io.File

/** Reaches the plugin only as the app joins it: MainActivity, its engine and the channel. */
@RunWith(RobolectricTestRunner::class)
class DeviceInfoPluginTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!

    private fun call(method: String): Any? {
        var reply: Any? = null
        activity.flutterEngine!!.binaryMessenger.send("android_device", MethodCall(method), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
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
        val memory = ActivityManager.MemoryInfo().apply { totalMem = bytes }
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
    }

    private fun setTransports(vararg transports: Int) {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        transports.forEach { shadowOf(capabilities).addTransportType(it) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    @Test
    fun startRegistersThePluginOnTheChannel() {
        assertEquals("robolectric", call("model"))
    }

    @Test
    fun identity() {
        setIdentity()
        assertEquals(listOf("Pixel 8", "shiba", "Android 14", 35), listOf(call("model"), call("deviceName"), call("os"), call("api")))
    }

    @Test
    fun ramIsTotalMemoryInGibRoundedHalfUp() {
        setRam(8053063680)
        assertEquals(8, call("ram"))
        setRam(7945689497)
        assertEquals(7, call("ram"))
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun deviceInfo() {
        setIdentity()
        setRam(4294967296)
        assertEquals(
            "Device: shiba, Model: Pixel 8, OS: Android 14, API: 35, Ram: 4Gb, Screen resolution: 1920x1080",
            call("deviceInfo")
        )
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun screen() {
        assertEquals("1920x1080", call("screenResolution"))
        assertEquals(listOf("1920", "1080", "480", "3.0", "3.0", "480.0", "480.0"), call("screenInfo"))
        assertEquals(3.0f, call("density"))
        assertEquals(480, call("densityDpi"))
    }

    @Test
    @Config(qualifiers = "ru-rRU")
    fun languages() {
        assertEquals(listOf("ru_RU"), call("getKeyboardLanguages"))
        assertEquals(listOf("ru_RU"), call("getPreferredLocales"))
    }

    @Test
    fun wifiNetwork() {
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
        assertEquals(listOf("4G", "Unknown"), listOf(call("networkType"), call("networkSpeed")))
        setTransports(NetworkCapabilities.TRANSPORT_ETHERNET)
        assertEquals("Unknown", call("networkType"))
    }

    @Test
    fun fontsAreTtfAndOtfNamesInTheFontFolders() {
        val dir = File("/system/font")
        val created = if (File("/system").exists()) dir else File("/system")
        try {
            dir.mkdirs()
            listOf("a.ttf", "b.otf", "c.xml").forEach { File(dir, it).writeText("") }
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
        controller.pause().stop().destroy()
        assertEquals(NOT_IMPLEMENTED, call("model"))
    }

    private companion object {
        val NOT_IMPLEMENTED = Any()
    }
}
