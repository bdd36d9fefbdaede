package com.example.habit_tracker_tool

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.ListenableFuture
import io.flutter.plugin.common.MethodChannel
import w0.g_2

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

// Hash that stays the same across process runs, unlike String.hashCode-based seeds.
fun String.consistentHash(): Long {
    // Multiplier 31 over each UTF-16 code; Long overflow wraps silently. An empty string returns
    // the seed; "a" gives 31 * seed + 97.
    var h = 1125899906842597L
    for (element in this) h = 31 * h + element.code
    return h
}

internal fun getBitmap(pathD: String): Bitmap {
    val svg = g_2.h(pathD)
    // Fixed 65x65 pixels regardless of screen density; ARGB_8888 keeps transparency.
    val bitmap = Bitmap.createBitmap(65, 65, Bitmap.Config.ARGB_8888)
    svg.k(Canvas(bitmap))
    return bitmap
}

fun MethodChannel.invokeMethodWait(method: String, args: Any?): ListenableFuture<Any?> {
    val future = CallbackToFutureAdapter.getFuture<Any?> {
        // Flutter channel calls must be made on the main thread.
        runBlockingMainThread {
            invokeMethod(method, args, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    it.set(result)
                }

                // Errors complete with null, so callers cannot tell them apart from a null
                // success.
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    it.set(null)
                }

                override fun notImplemented() {}
            })
        }
        null
    }
    return future
}

fun runBlockingMainThread(callback: () -> Unit) {
    CallbackToFutureAdapter.getFuture<Unit> { completer ->
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback()
            completer.set(Unit)
        } else {
            mainHandler.post {
                callback()
                completer.set(Unit)
            }
        }
        "run blocking main thread"
    }.get()
}

fun setAlphaColor(color: Int, alpha: Float): Int {
    return Color.argb(
        (255 * alpha).toInt(),
        Color.red(color),
        Color.green(color),
        Color.blue(color)
    )
}

fun Context.toPx(dp: Int): Int {
    // Truncates: 10 dp at density 2.625 gives 26.
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp.toFloat(), resources.displayMetrics
    ).toInt()
}
