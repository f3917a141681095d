package com.nenya.sdhzpro

import android.os.Looper
import i1.m_2
import i1.o_2
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What the Dart side got back: "notImplemented", an error code with its message, or "ok" with a value. */
class Reply : o_2 {
    var outcome: String? = null
    var value: Any? = null

    override fun a() { outcome = "notImplemented" }
    override fun b(code: String, message: String?, details: Any?) { outcome = code; value = message }
    override fun c(value: Any?) { outcome = "ok"; this.value = value }
    override fun toString() = "$outcome $value"
}

fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Sends a call on the channel com.nenya.sdhzpro/[channel] as the Dart side does, and runs the main looper. */
fun MainActivity.send(channel: String, method: String, args: Any? = null) = Reply().also {
    flutterEngine!!.dartExecutor.binaryMessenger.send("com.nenya.sdhzpro/$channel", m_2(method, args), it)
    shadowOf(Looper.getMainLooper()).idle()
}
