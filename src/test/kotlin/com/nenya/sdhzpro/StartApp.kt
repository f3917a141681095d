package com.nenya.sdhzpro

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: Robolectric starts MainActivity, and the Dart side's stand-in calls two of its channels. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = startApp()
        println("hasPermission: ${app.send("overlay", "hasPermission")}")
        println("getDeviceStatus: ${app.send("device", "getDeviceStatus")}")
    }
}
