// Stand-in for the Flutter engine: its helper for package-manager query flags (API 33+).
package io.flutter.embedding.engine.renderer

import android.content.pm.PackageManager

object b {
    fun d(): PackageManager.ResolveInfoFlags = PackageManager.ResolveInfoFlags.of(0)
}
