/*
 * Answers calls on the "android_device" Flutter method channel with device facts read from
 * Android: build constants, display metrics, memory, network state, locales, keyboard subtypes and
 * font file names. The engine attach hook registers the handler and stores the application
 * context. The activity hooks store and clear the activity and its contexts, and engine detach
 * clears them all. onMethodCall picks a helper by method name, and each helper reads the context
 * when it is called, so results reflect the state at call time. Only the operator-name branch uses
 * the activity's base context; the rest use the engine's application context.
 */
package core.device_info

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import android.view.inputmethod.InputMethodManager
import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import kotlin.math.roundToInt

/** DeviceInfoPlugin */
class DeviceInfoPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    /// The MethodChannel that will the communication between Flutter and native Android
    private lateinit var channel: MethodChannel
    /**
     * These three are set only while an activity is attached and are nulled on detach; of them
     * only baseContext is read, in the networkOperatorNameFirst branch.
     */
    private var mactivity: Activity? = null;
    private var baseContext : Context? = null;
    private var appContext : Context? = null;
    private var context: Context? = null; // Объявляем контекст



    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        mactivity = binding.activity
        baseContext = binding.activity.baseContext
        appContext = binding.activity.applicationContext
    }

    /**
     * A configuration-change detach clears the same fields as a full detach, and
     * onReattachedToActivityForConfigChanges then refills them from the new activity.
     */
    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        mactivity = binding.activity
        baseContext = binding.activity.baseContext
        appContext = binding.activity.applicationContext
    }

    override fun onDetachedFromActivity() {
        mactivity = null
        baseContext = null
        appContext = null
    }

    /**
     * Must run before any call arrives: it creates the channel that onDetachedFromEngine
     * unregisters and sets context, which most helpers read.
     */
    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "android_device")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext // Получаем контекст
    }

    /**
     * Returns the display scale factor from the application context, or -1 when no engine context
     * is held, so the Dart side can tell "unavailable" from a real scale.
     */
    private fun getDensity(): Float {
        return context?.let {
            val displayMetrics = it.resources.displayMetrics
            displayMetrics.density
        } ?: -1f // Возвращаем -1f, если контекст не инициализирован
    }

    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
       // roundedRam is evaluated once per incoming call, whatever the method name, before the
       // branch is chosen, so every call queries ActivityManager.
       val ram = roundedRam;
        when {
            call.method == "model" -> result.success(Build.MODEL)
            call.method == "api" -> result.success(Build.VERSION.SDK_INT)
            call.method == "os" -> result.success("Android " + Build.VERSION.RELEASE)
            call.method == "ram" -> result.success(ram)
            call.method == "deviceName" -> result.success(Build.DEVICE)
            // The summary lists height before width, e.g. a portrait screen 1080 wide and 2400
            // tall gives "Screen resolution: 2400x1080"; with no context both numbers print as
            // "null".
            call.method == "deviceInfo" -> result.success(
                "Device: ${Build.DEVICE}, " +
                        "Model: ${Build.MODEL}, " +
                        "OS: Android ${Build.VERSION.RELEASE}, " +
                        "API: ${Build.VERSION.SDK_INT}, " +
                        "Ram: ${ram}Gb, " +
                        "Screen resolution: ${context?.resources?.displayMetrics?.heightPixels}x${context?.resources?.displayMetrics?.widthPixels}"
            )
            // Same height-first "HxW" format as the deviceInfo summary.
            call.method == "screenResolution" -> result.success(
                "${context?.resources?.displayMetrics?.heightPixels}x${
                    context?.resources?.displayMetrics?.widthPixels
                }"
            )
            // The list is positional: height, width, densityDpi, density, scaledDensity, xdpi,
            // ydpi, so the Dart side must read it by index.
            call.method == "screenInfo" -> result.success(screenInfo)
            call.method == "density" -> result.success(getDensity())
            call.method == "getKeyboardLanguages" -> result.success(getKeyboardLanguages())
            call.method == "getPreferredLocales" -> result.success(getPreferredLocales())
            call.method == "networkType" -> result.success(getNetworkType())
            call.method == "networkSpeed" -> result.success(getNetworkSpeed())
            call.method == "getFonts" -> result.success(getInstalledFonts())
            call.method == "networkOperatorNameFirst" -> {
                // baseContext comes from the Activity, so this branch requires the plugin to be
                // attached to an Activity; otherwise the !! throws.
                val telephonyManager = baseContext!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                result.success(telephonyManager.networkOperatorName)
            }
            call.method == "densityDpi" -> result.success(getDensityDpi())

            else -> {
                // notImplemented makes the Dart invokeMethod call fail with MissingPluginException
                // for any unlisted name.
                result.notImplemented()
            }
        }
    }

    /**
     * Returns the integer dpi bucket (e.g. 320 or 480) from the application context, or -1 when no
     * engine context is held.
     */
    private fun getDensityDpi(): Int {
        return context?.let {
            val displayMetrics = it.resources.displayMetrics
            displayMetrics.densityDpi
        } ?: -1 // Возвращаем -1, если контекст не инициализирован
    }

    // Нативная функция для получения информации о размерах экрана
    private val screenInfo: List<String>
        get() {
            try {
                // With no context every entry becomes the string "null" rather than the list being
                // empty; the empty list is returned only if reading the metrics throws.
                val displayMetrics = context?.resources?.displayMetrics
                return listOf(
                    displayMetrics?.heightPixels.toString(),
                    displayMetrics?.widthPixels.toString(),
                    displayMetrics?.densityDpi.toString(),
                    displayMetrics?.density.toString(),
                    displayMetrics?.scaledDensity.toString(),
                    displayMetrics?.xdpi.toString(),
                    displayMetrics?.ydpi.toString()
                )
            } catch (e: Exception) {
                e.printStackTrace()
                return emptyList() // Возвращаем пустой список в случае ошибки
            }
        }
    // Получение списка установленных шрифтов
    private fun getInstalledFonts(): List<String> {
        val fonts = mutableListOf<String>()
        // Each directory is scanned on its own: listFiles returns null for a missing or unreadable
        // directory, so that path adds nothing, and the catch stops one failing path from skipping
        // the others. Only bare file names are kept, so a file name found in two directories
        // appears twice.
        val fontPaths = arrayOf("/system/fonts", "/system/font", "/data/fonts")

        for (path in fontPaths) {
            try {
                val fontDir = File(path)
                fontDir.listFiles()?.forEach { file ->
                    if (file.name.endsWith(".ttf") || file.name.endsWith(".otf")) {
                        fonts.add(file.name)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return fonts
    }
    private fun getNetworkType(): String {
        val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.activeNetwork?.let { activeNetwork ->
            connectivityManager.getNetworkCapabilities(activeNetwork)?.let { capabilities ->
                return when {
                    // Wi-Fi is tested before cellular, so a network with both transports reports
                    // "Wi-Fi"; no active network or no capabilities falls through to the final
                    // "Unknown".
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "4G"
                    else -> "Unknown"
                }
            }
        }
        return "Unknown"
    }

    // Метод для получения скорости сети
    private fun getNetworkSpeed(): String {
        val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only an active Wi-Fi connection yields a speed; a mobile connection or no connection
        // gives "Unknown".
        val activeNetworkInfo = connectivityManager.activeNetworkInfo

        if (activeNetworkInfo != null && activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI) {
            val wifiManager = context?.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            // linkSpeed is reported in Mbps, e.g. 433 becomes "433 Mbps".
            return wifiInfo.linkSpeed.toString() + " Mbps" // Скорость в Mbps
        } else {
            return "Unknown"
        }
    }

    override fun onDetachedFromEngine(flutterPluginBinding: FlutterPluginBinding) {
        // Unsetting the handler stops the engine from routing further calls to this instance
        // before the contexts are dropped.
        channel.setMethodCallHandler(null)
        context = null
        baseContext = null
        appContext = null
    }

    /**
     * Reads locales from the app's resource configuration, one toString entry per locale; returns
     * an empty list when no context is held.
     */
    private fun getSystemLanguages(): List<String> {
        val languageList = mutableListOf<String>()
        val localeList = context?.resources?.configuration?.locales
        for (i in 0 until (localeList?.size() ?: 0)) {
            languageList.add(localeList?.get(i).toString())
        }
        return languageList
    }

    private fun getKeyboardLanguages(): List<String> {
        // The safe cast turns a missing context or service into an empty result instead of an
        // exception.
        val imeManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            ?: return listOf() // Если imeManager null, возвращаем пустой список

        val inputMethods = imeManager.enabledInputMethodList ?: return listOf() // Если inputMethods null, возвращаем пустой список
        val keyboardLanguages = mutableListOf<String>()

        for (method in inputMethods) {
            Log.d("KeyboardLanguages", "Input Method: ${method.packageName}")

            // Получаем enabledInputMethodSubtypeList с указанием, включить ли неявные подтипы
            val subtypes = imeManager.getEnabledInputMethodSubtypeList(method, true)
            for (subtype in subtypes) {
                // The languageTag is preferred, and the older locale string (e.g. "en_US") is used
                // when the tag is empty; a subtype with neither is skipped below.
                val languageTag = if (subtype.languageTag.isNotEmpty()) {
                    subtype.languageTag
                } else {
                    subtype.locale
                }
                Log.d("KeyboardLanguages", "Submethod Locale: $languageTag")
                if (languageTag.isNotEmpty()) {
                    keyboardLanguages.add(languageTag)
                }
            }
        }

        // distinct keeps the first occurrence and its order, so two keyboards that both offer
        // "en-US" produce one entry.
        return keyboardLanguages.distinct() // Убираем дубликаты с помощью distinct()
    }


    private fun getPreferredLocales(): List<String> {
        val localeList = mutableListOf<String>()
        // Resources.getSystem() reads the system-wide configuration rather than the app's, and it
        // needs no context, so this works even before the engine attaches.
        val configuration = Resources.getSystem().configuration
        val preferredLocales = configuration.locales

        for (i in 0 until preferredLocales.size()) {
            val locale = preferredLocales[i]
            val localeString = locale.toString() // Получаем строковое представление Locale
            localeList.add(localeString)
        }

        return localeList
    }


    /**
     * Gets device ram info.
     * @return returns rounded device RAM
     */
    private val roundedRam: Int
        get() {
            // getMemoryInfo fills mi in place; totalMem is then divided and rounded to the nearest
            // integer, e.g. 6,000,000,000 / 1073741824 ≈ 5.59 gives 6.
            val mi = ActivityManager.MemoryInfo()
            val activityManager = context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            activityManager.getMemoryInfo(mi)
            return (mi.totalMem / 1073741824.0).roundToInt()
        }
}
