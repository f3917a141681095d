/*
 * Answers Flutter method-channel calls, with the constructor's kind choosing which group of method
 * names this instance understands. Kind 0 starts and stops CrosshairOverlayService and handles the
 * overlay permission, kind 1 sets a flag on the activity, kind 2 requests a media scan, kind 3
 * passes APK work to the activity, kind 4 lists and launches installed apps, and any other kind
 * reports device status. Arguments are read with lenient casts, and most bad inputs become error
 * replies instead of exceptions. Most branches reply at once, but the scan branch hands its result
 * to ScanCompletedListener.
 */
package app.overlay

import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.nenya.sdhzpro.CrosshairOverlayService
import com.nenya.sdhzpro.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The handler keeps no state of its own beyond these two values, and kind is fixed for its whole
 * life; kind values 0 to 4 each select one method group, and every other value selects the
 * device-status group.
 */
class OverlayMethodHandler(
    private val activity: MainActivity,
    private val kind: Int,
) : MethodChannel.MethodCallHandler {
    /**
     * In every group, a method name that is not matched ends in result.notImplemented().
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            0 -> {
            when (call.method) {
                "startOverlay" -> {
                    // A non-map argument fails the safe cast just as null does, so both get the
                    // INVALID_ARGS reply.
                    val args = call.arguments as? Map<*, *>
                    if (args == null) {
                        result.error("INVALID_ARGS", "Overlay args are null", null)
                        return
                    }

                    // A missing overlay permission is a normal false result rather than an error,
                    // and no service is started.
                    if (!Settings.canDrawOverlays(activity)) {
                        result.success(false)
                        return
                    }

                    // Each extra falls back to a default when its key is missing or has the wrong
                    // type; numbers accept any Number, so a Dart int such as size 30 arrives as
                    // 30.0.
                    val intent = Intent(activity, CrosshairOverlayService::class.java).apply {
                        action = "com.nenya.sdhzpro.crosshair.START"
                        putExtra("style", args["style"] as? String ?: "cross")
                        // A value that arrives as a Long above Int.MAX_VALUE is narrowed by toInt,
                        // which keeps its low 32 bits and so gives a negative Int.
                        putExtra("colorValue", (args["colorValue"] as? Number)?.toInt() ?: -15362058)
                        putExtra("size", (args["size"] as? Number)?.toDouble() ?: 24.0)
                        putExtra("stroke", (args["stroke"] as? Number)?.toDouble() ?: 3.0)
                        putExtra("opacity", (args["opacity"] as? Number)?.toDouble() ?: 100.0)
                        putExtra("xOffset", (args["xOffset"] as? Number)?.toDouble() ?: 0.0)
                        putExtra("yOffset", (args["yOffset"] as? Number)?.toDouble() ?: 0.0)
                    }
                    // From API 26 on, the service is started as a foreground service, which
                    // obliges it to call startForeground soon after starting; older versions use
                    // plain startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startForegroundService(intent)
                    } else {
                        activity.startService(intent)
                    }
                    // True means only that the start request was sent, not that the overlay is
                    // visible.
                    result.success(true)
                }
                "openPermissionSettings" -> {
                    // Opens the system overlay-permission screen for this package; NEW_TASK lets
                    // the activity be started as a new task.
                    val rootIntent = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${activity.packageName}"),
                    ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                    val fallbackIntent = Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${activity.packageName}"),
                    ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                    // Only ActivityNotFoundException switches to the app-details screen; any other
                    // exception, or a failure of the fallback itself, leaves this method before it
                    // replies.
                    try {
                        activity.startActivity(rootIntent)
                    } catch (_: ActivityNotFoundException) {
                        activity.startActivity(fallbackIntent)
                    }
                    // The reply is null whichever screen was opened, so the caller must query
                    // hasPermission again to learn the outcome.
                    result.success(null)
                }
                "stopOverlay" -> {
                    // Stopping matches the service by component alone, so no action or extras are
                    // needed.
                    activity.stopService(Intent(activity, CrosshairOverlayService::class.java))
                    result.success(null)
                }
                "hasPermission" -> result.success(Settings.canDrawOverlays(activity))
                else -> result.notImplemented()
            }
            }
            1 -> {
                // The Boolean argument is stored directly in the activity's volumeKeysEnabled
                // property.
                if (call.method == "setIntercept") {
                    activity.volumeKeysEnabled = call.arguments as Boolean
                    result.success(null)
                } else result.notImplemented()
            }
            2 -> {
                if (call.method == "scanFile") {
                    // A non-string argument is treated the same as a missing path.
                    val path = call.arguments as? String
                    if (path != null) {
                        // The result is passed to ScanCompletedListener, so this branch sends no
                        // reply itself.
                        MediaScannerConnection.scanFile(activity, arrayOf(path), null, ScanCompletedListener(result))
                    } else {
                        result.error("INVALID_PATH", "Path is null", null)
                    }
                } else {
                    result.notImplemented()
                }
            }
            3 -> {
                // Both methods delegate to the activity, and any Exception thrown there becomes an
                // error reply carrying the exception's message.
                when (call.method) {
                    "installApk" -> {
                        val path = call.arguments as? String
                        if (path != null) {
                            try {
                                activity.installApk(path)
                                result.success(null)
                            } catch (e: Exception) {
                                result.error("INSTALL_ERROR", e.message, null)
                            }
                        } else {
                            result.error("INVALID_PATH", "Path is null", null)
                        }
                    }
                    "downloadApk" -> {
                        val args = call.arguments as? Map<*, *>
                        val url = args?.get("url") as? String
                        // The file name is optional and defaults to update.apk, while a missing or
                        // non-string url is rejected.
                        val fileName = (args?.get("fileName") as? String) ?: "update.apk"
                        if (url != null) {
                            try {
                                activity.downloadApk(url, fileName)
                                result.success(null)
                            } catch (e: Exception) {
                                result.error("DOWNLOAD_ERROR", e.message, null)
                            }
                        } else {
                            result.error("INVALID_URL", "URL is null", null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
            4 -> {
                when (call.method) {
                    "launchApp" -> {
                        val packageName = call.arguments as? String
                        // Null, non-string and whitespace-only arguments all fail here; after this
                        // check Kotlin treats packageName as non-null.
                        if (packageName.isNullOrBlank()) {
                            result.error("INVALID_ARGS", "Package name is null", null)
                            return
                        }
                        // From here on, failures are reported as a success reply with a map whose
                        // success entry is false, never as a channel error.
                        if (!activity.isPackageInstalled(packageName)) {
                            result.success(mapOf("success" to false, "message" to "未检测到该应用安装"))
                            return
                        }
                        // Three launch strategies are tried in order: the intent sender on API 33
                        // and up, the package's launch intent, then an explicit launcher activity.
                        // The first one that works replies with a message naming it.
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                try {
                                    // Any exception from the intent-sender path is swallowed, so
                                    // the code goes on to the next strategy.
                                    val sender = activity.packageManager.getLaunchIntentSenderForPackage(packageName)
                                    activity.startIntentSender(sender, null, 0, 0, 0)
                                    result.success(mapOf("success" to true, "message" to "launched_by_intent_sender"))
                                    return
                                } catch (e: Exception) {
                                    // Fall back to the launch intent below
                                }
                            }

                            // getLaunchIntentForPackage returns null when the package has no
                            // launchable entry, and in that case the code falls through to the
                            // explicit query.
                            val launchIntent = activity.packageManager.getLaunchIntentForPackage(packageName)
                            if (launchIntent != null) {
                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                                activity.startActivity(launchIntent)
                                result.success(mapOf("success" to true, "message" to "launched_by_launch_intent"))
                                return
                            }

                            // Looks for MAIN/LAUNCHER activities inside this package only, and
                            // only the first match is used.
                            val explicit = Intent(Intent.ACTION_MAIN, null)
                            explicit.addCategory(Intent.CATEGORY_LAUNCHER)
                            explicit.setPackage(packageName)
                            // The ResolveInfoFlags overload exists from API 33; the int-flag
                            // overload used below that is deprecated.
                            val resolveInfo = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                activity.packageManager.queryIntentActivities(explicit, PackageManager.ResolveInfoFlags.of(0))
                            } else {
                                @Suppress("DEPRECATION")
                                activity.packageManager.queryIntentActivities(explicit, 0)
                            }).firstOrNull()

                            val activityInfo = resolveInfo?.activityInfo
                            if (resolveInfo != null && activityInfo != null) {
                                val explicitLaunch = Intent(Intent.ACTION_MAIN).apply {
                                    addCategory(Intent.CATEGORY_LAUNCHER)
                                    // Uses the resolved package and class names, so the intent
                                    // targets exactly that activity.
                                    setClassName(activityInfo.packageName, activityInfo.name)
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                                }
                                activity.startActivity(explicitLaunch)
                                result.success(mapOf("success" to true, "message" to "launched_by_explicit_activity"))
                            } else {
                                result.success(mapOf("success" to false, "message" to "未找到可启动的入口 Activity"))
                            }
                        } catch (e: Exception) {
                            // Any exception thrown by the later strategies gives a false result
                            // with the exception message, or a fixed message when it has none.
                            result.success(mapOf("success" to false, "message" to (e.message ?: "启动失败")))
                        }
                    }
                    "getInstalledApps" -> {
                        // Lists launcher activities across all packages; on API 30 and later the
                        // set is limited by Android's package-visibility rules.
                        val intent = Intent(Intent.ACTION_MAIN, null).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
                        val resolveInfos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            activity.packageManager.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0))
                        } else {
                            @Suppress("DEPRECATION")
                            activity.packageManager.queryIntentActivities(intent, 0)
                        }
                        // An app with several launcher activities appears once, keeping its first
                        // entry, and the list is sorted by lower-cased name, so "zeta" and "Alpha"
                        // come back as Alpha, zeta.
                        val apps = resolveInfos
                            .mapNotNull { resolveInfo ->
                                val appInfo = resolveInfo.activityInfo
                                val packageName = appInfo?.packageName
                                // Entries without activity info or a package name are dropped.
                                if (appInfo == null || packageName == null) return@mapNotNull null
                                // A null or blank label falls back to the package name, so every
                                // entry has a non-empty name.
                                mapOf(
                                    "name" to (resolveInfo.loadLabel(activity.packageManager)?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: packageName),
                                    "packageName" to packageName,
                                )
                            }
                            .distinctBy { it["packageName"] }
                            .sortedWith(compareBy { (it["name"] as? String)?.lowercase() ?: "" })
                        result.success(apps)
                    }
                    "filterInstalledPackages" -> {
                        // Non-string elements are dropped without error, so ["a", 3, "b"] is
                        // checked as ["a", "b"]; only a non-list argument is rejected.
                        val packages = (call.arguments as? List<*>)?.mapNotNull { it as? String }
                        if (packages == null) {
                            result.error("INVALID_ARGS", "Package list is null", null)
                            return
                        }
                        // The input order is kept, and only installed packages are returned.
                        result.success(packages.filter { activity.isPackageInstalled(it) })
                    }
                    else -> result.notImplemented()
                }
            }
            else -> {
                // This group is used for every kind outside 0 to 4, and it only answers
                // getDeviceStatus.
                if (call.method != "getDeviceStatus") {
                    result.notImplemented()
                    return
                }

                // Registering a null receiver for this sticky broadcast returns the last battery
                // intent without keeping a registration.
                val batteryIntent = activity.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

                val batteryLevel = batteryIntent?.let {
                    val level = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                    val scale = it.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                    // Level is scaled to a percentage and rounded, so level 37 of scale 50 gives
                    // 74; a missing level or a non-positive scale gives null.
                    if (level < 0 || scale <= 0) null else Math.round(level * 100f / scale)
                }

                // Battery temperature is reported in tenths of a degree Celsius
                val batteryTempC = batteryIntent?.let {
                    val tempRaw = it.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
                    // Int.MIN_VALUE marks a missing extra, and non-positive readings are also
                    // treated as absent, so 312 becomes 31.2 while 0 becomes null.
                    tempRaw.takeIf { value -> value != Int.MIN_VALUE && value > 0 }?.toDouble()?.div(10.0)
                }

                val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // also passes the new MemoryInfo to getMemoryInfo, which fills it in place before
                // the fields are read.
                val memoryInfo = ActivityManager.MemoryInfo().also(activityManager::getMemoryInfo)
                val totalMemoryBytes = memoryInfo.totalMem.toDouble()
                val availableMemoryBytes = memoryInfo.availMem.toDouble()
                // Used fraction = (total − available) / total, so 8e9 total and 2e9 available
                // gives 0.75; it is capped at 1.0, and a zero total gives 0.0.
                val memoryUsageRatio = if (totalMemoryBytes > 0.0) {
                    (((totalMemoryBytes - availableMemoryBytes) / totalMemoryBytes).coerceAtMost(1.0))
                } else {
                    0.0
                }

                val thermalLabel = when {
                    // From API 29 the label comes only from PowerManager's thermal status, even
                    // when a battery temperature is known; a null manager or an unlisted status
                    // gives the last label.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                        val powerManager = activity.getSystemService(Context.POWER_SERVICE) as? PowerManager
                        when (powerManager?.currentThermalStatus) {
                            PowerManager.THERMAL_STATUS_NONE, PowerManager.THERMAL_STATUS_LIGHT -> "正常"
                            PowerManager.THERMAL_STATUS_MODERATE -> "偏热"
                            PowerManager.THERMAL_STATUS_SEVERE -> "高温"
                            PowerManager.THERMAL_STATUS_CRITICAL, PowerManager.THERMAL_STATUS_EMERGENCY, PowerManager.THERMAL_STATUS_SHUTDOWN -> "过热"
                            else -> "未知"
                        }
                    }
                    // Below API 29 the battery temperature is bucketed by thresholds, so 41.5 °C
                    // matches the 40.0 branch and 35.9 °C gets the lowest label.
                    batteryTempC != null -> {
                        when {
                            batteryTempC >= 45.0 -> "过热"
                            batteryTempC >= 40.0 -> "高温"
                            batteryTempC >= 36.0 -> "偏热"
                            else -> "正常"
                        }
                    }
                    else -> "未知"
                }

                val refreshRateHz = try {
                    // API 30 and later read the activity's display; earlier versions use the
                    // deprecated default display. Any exception, or a missing display, leaves the
                    // rate null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        activity.display?.refreshRate?.toDouble()
                    } else {
                        @Suppress("DEPRECATION")
                        activity.windowManager.defaultDisplay?.refreshRate?.toDouble()
                    }
                } catch (e: Exception) {
                    null
                }

                val deviceBrand = Build.BRAND?.trim().orEmpty()
                val deviceModelRaw = Build.MODEL?.trim().orEmpty()
                // Brand and model are trimmed, and the brand is added only when the model does not
                // already start with it, ignoring case: brand Foo with model X1 gives "Foo X1",
                // while model "foo X1" stays as it is.
                val deviceModel = when {
                    deviceBrand.isEmpty() && deviceModelRaw.isEmpty() -> "Android 设备"
                    deviceModelRaw.isEmpty() -> deviceBrand
                    deviceBrand.isEmpty() -> deviceModelRaw
                    deviceModelRaw.startsWith(deviceBrand, ignoreCase = true) -> deviceModelRaw
                    else -> "$deviceBrand $deviceModelRaw"
                }

                // Pixel sizes come from the current resources' display metrics, and an exception
                // gives null for that dimension.
                val screenWidthPx = try { activity.resources.displayMetrics.widthPixels } catch (e: Exception) { null }
                val screenHeightPx = try { activity.resources.displayMetrics.heightPixels } catch (e: Exception) { null }

                // The battery level, refresh rate and screen sizes may be null in this map, while
                // the memory ratio, thermal label and model always have values.
                result.success(
                    mapOf(
                        "batteryLevel" to batteryLevel,
                        "memoryUsageRatio" to memoryUsageRatio,
                        "thermalLabel" to thermalLabel,
                        "refreshRateHz" to refreshRateHz,
                        "deviceModel" to deviceModel,
                        "screenWidthPx" to screenWidthPx,
                        "screenHeightPx" to screenHeightPx,
                    )
                )
                return
            }
        }
    }
}
