package app.overlay

import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Replies once with the scanned file's uri as a string, or null when the scan gave none, on the main
 * thread.
 */
class ScanCompletedListener(private val result: MethodChannel.Result) : MediaScannerConnection.OnScanCompletedListener {
    private val replied = AtomicBoolean(false)

    override fun onScanCompleted(path: String?, uri: Uri?) {
        if (replied.compareAndSet(false, true)) {
            Handler(Looper.getMainLooper()).post { result.success(uri?.toString()) }
        }
    }
}
