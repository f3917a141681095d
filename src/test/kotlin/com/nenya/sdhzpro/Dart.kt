package com.nenya.sdhzpro

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What the Dart side got back: "notImplemented", an error code with its message, or "ok" with a value. */
class Reply : MethodChannel.Result {
    var outcome: String? = null
    var value: Any? = null

    override fun notImplemented() { outcome = "notImplemented" }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { outcome = errorCode; value = errorMessage }
    override fun success(result: Any?) { outcome = "ok"; value = result }
    override fun toString() = "$outcome $value"
}

fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Sends a call on the channel com.nenya.sdhzpro/[channel] as the Dart side does, and runs the main looper. */
fun MainActivity.send(channel: String, method: String, args: Any? = null) = Reply().also {
    flutterEngine!!.dartExecutor.binaryMessenger.send("com.nenya.sdhzpro/$channel", MethodCall(method, args), it)
    shadowOf(Looper.getMainLooper()).idle()
}
