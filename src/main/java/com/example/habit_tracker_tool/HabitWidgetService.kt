/*
 * Feeds the habit widget list: each factory runs its own Flutter engine, asks the Dart side for
 * JSON items on every refresh and turns each item into a RemoteViews row. A refresh first forwards
 * up to three click events that HabitWidgetProvider queued as files, then parses the
 * processWidgetData reply with Gson. Rows carry fill-in intents that complete the provider's click
 * template. invokeMethodWait and runBlockingMainThread move channel calls to the main thread and
 * hand back a future that the factory waits on with a timeout.
 */
package com.example.habit_tracker_tool

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import androidx.core.graphics.drawable.toBitmap
import androidx.core.graphics.toColorInt
import androidx.concurrent.futures.CallbackToFutureAdapter

import com.example.habit_tracker_tool.HabitWidgetProvider.Companion.EXTRA_CLICKED_ITEM
import com.example.habit_tracker_tool.HabitWidgetProvider.Companion.EXTRA_CLICKED_VIEW_ITEM
import com.example.habit_tracker_tool.HabitWidgetProvider.Companion.EXTRA_CLICKED_WHEN_ITEM
import com.example.habit_tracker_tool.HabitWidgetProvider.Companion.EXTRA_WIDGET_LAYOUT_ID

import com.caverock.androidsvg.SVG
import com.google.common.util.concurrent.ListenableFuture
import com.google.gson.Gson
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**
 * RemoteViewsService controlling the data being shown in the scrollable habit widget list
 */
class HabitWidgetService : RemoteViewsService() {
    /**
     * The factory keeps the intent so it can read the widget id and layout id that
     * HabitWidgetProvider.onUpdate put in the extras.
     */
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return ListRemoteViewsFactory(applicationContext, intent)
    }

    class ListRemoteViewsFactory(
        private val context: Context,
        private val intent: Intent
    ) : RemoteViewsFactory {
        /**
         * Holds the last list that parsed successfully; a failed or timed-out refresh leaves it
         * unchanged.
         */
        private var items: List<WidgetPayloadItem> = listOf()
        private fun getAppWidgetId(): Int {
            return intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
        }


        /**
         * Each factory starts its own engine under the name "svc", which the Dart entry point
         * receives as its argument.
         */
        private val flutterEngineWrapper=FlutterEngineWrapper("svc")

        private val gson = Gson()
        /**
         * Serializes onDataSetChanged so that two refreshes never drive the channel at once.
         */
        private val mutex = ReentrantLock()

        override fun onCreate() {
            flutterEngineWrapper.start(context)
        }

        override fun onDataSetChanged() {
            // A caller that cannot get the lock within 45 seconds gives up and keeps the current
            // items.
            val acquired: Boolean = mutex.tryLock(45, TimeUnit.SECONDS)
            if (!acquired) {
                Log.i( TAG, "Cannot enter mutex after waiting 45 seconds")
                return
            }

            try {
                // This is triggered when you call AppWidgetManager notifyAppWidgetViewDataChanged
                // on the collection view corresponding to this factory; the work here runs synchronously.
                // Up to three queued click events are handed to the Flutter side before the list is reloaded.
                HabitWidgetProvider.getQueueDir(context).listFiles()?.take(3)?.forEach {
                    // Each file is read and deleted before its event is sent, so it is handed to
                    // Dart at most once; listFiles returns files in no set order, and any files
                    // past the third wait for the next refresh.
                    val text = it.readText()
                    it.delete()
                    // A reply slower than 10 seconds throws, and the catch below skips the
                    // remaining files and the reload.
                    flutterEngineWrapper.getMethodChannel().invokeMethodWait("doneHabitProvider", text).get(10, TimeUnit.SECONDS)
                }
                val result=flutterEngineWrapper.getMethodChannel().invokeMethodWait("processWidgetData",null).get(30, TimeUnit.SECONDS)
                // A Dart error completes the future with null, so the cast throws and items stay
                // unchanged; a null items field becomes an empty list.
                items = gson.fromJson(result as String, WidgetPayload::class.java).items ?: listOf()
            } catch (e: Exception) {
                Log.e( TAG,  e.toString())
            } finally {
                // Always release the lock
                mutex.unlock()
            }
        }

        override fun onDestroy() {
            // In onDestroy() you should tear down anything that was setup for your data source,
            // eg. cursors, connections, etc.
            items = emptyList()
            flutterEngineWrapper.stop()
        }

        override fun getCount(): Int = items.size



        /**
         * Extras merged into the provider's mutable click template: item id, the habit's epoch
         * time and the widget id; habit must be non-null.
         */
        private fun getFillIntent(item: WidgetPayloadItem, habit: WidgetPayloadItemHabit?) = Intent().apply {
                putExtra(EXTRA_CLICKED_ITEM, item.id)
                putExtra(EXTRA_CLICKED_WHEN_ITEM, habit!!.whenEpochMills)
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getAppWidgetId())
            }

        /**
         * The same extras plus the view flag, which makes the provider open the item in the app
         * instead of queueing it as done.
         */
        private fun getViewIntent(item: WidgetPayloadItem, habit: WidgetPayloadItemHabit?) = getFillIntent(item,habit).apply {
            putExtra(EXTRA_CLICKED_VIEW_ITEM, true)
        }

        override fun getViewAt(position: Int): RemoteViews {
            val item = items[position]
            // A missing extra reads as 0 and selects the dark row layout.
            val layoutId= intent.getIntExtra(EXTRA_WIDGET_LAYOUT_ID, 0)
            val isLight = layoutId == R.layout.habit_widget_layout_light

            val rv = RemoteViews(context.packageName, if (isLight) R.layout.habit_widget_item_light else R.layout.habit_widget_item)
            rv.setTextViewText(R.id.name, item.name)
            if (item.desc.isNullOrBlank()) {
                rv.setViewVisibility(R.id.desc, View.GONE)
            } else {
                rv.setViewVisibility(R.id.desc, View.VISIBLE)
                rv.setTextViewText(R.id.desc, item.desc)
            }
            // Needs at least seven itemHabits; entry i colors habitPrevDay(i+1), and a blank color
            // falls back to a neutral color chosen by theme.
            listOf(
                R.id.habitPrevDay1, R.id.habitPrevDay2, R.id.habitPrevDay3, R.id.habitPrevDay4,
                R.id.habitPrevDay5, R.id.habitPrevDay6, R.id.habitPrevDay7
            ).forEachIndexed { i, v ->
                val h= item.itemHabits!![i]
                // The drawable is recolored and rasterized to an 8 dp square, for example 16 px at
                // density 2.
                rv.setImageViewBitmap(
                    v, context.resources.getDrawable(R.drawable.app_widget_card_habit_item_prevday, context.theme)
                        .let { d ->
                    (d as GradientDrawable)
                        .also { l ->
                            val colorHex = h.colorHex?.takeIf { it.isNotBlank() } ?: if(isLight) "#e6eaf9" else "#1c2331"
                            l.setColor(colorHex.toColorInt())
                        }
                }.toBitmap(context.toPx(8), context.toPx(8), Bitmap.Config.ARGB_8888))
            }

            // Update content
            val alphaColor = setAlphaColor(item.colorHex!!.toColorInt(),0.165F)
            // The background uses the item color at alpha 0.165, which is 42 of 255, so colorHex
            // must be set.
            rv.setImageViewBitmap(
                R.id.imageBg,
                context.resources.getDrawable(R.drawable.app_widget_card_item2, context.theme)
                    .let {
                             (it as GradientDrawable)
                        .also {
                            it.setColor(alphaColor)
                        }
                    }.toBitmap(context.toPx(38),context.toPx(38), Bitmap.Config.ARGB_8888)
            )

            // A non-blank emoji is shown as text; otherwise emojiPath must hold SVG markup for
            // getBitmap.
            item.emoji?.takeIf { it.isNotBlank() }?.let {
                rv.setTextViewText(
                    R.id.emojiTextView,
                    item.emoji
                )
                rv.setViewVisibility(R.id.image, View.GONE)
                rv.setViewVisibility(R.id.emojiTextView, View.VISIBLE)
            } ?: run {
                val bitmap = getBitmap(item.emojiPath!!)
                rv.setImageViewBitmap(R.id.image, bitmap)
                rv.setViewVisibility(R.id.image, View.VISIBLE)
                rv.setViewVisibility(R.id.emojiTextView, View.GONE)
            }

            // Only the first habit sets the check button's look and its click extras.
            val habit = item.itemHabits?.firstOrNull()
            habit.let { i->
                rv.setImageViewBitmap(
                    R.id.check_btn_bg,
                    context.resources.getDrawable(R.drawable.app_widget_card_item2, context.theme)
                        .let {
                            (it as GradientDrawable)
                                .also {
                                    // Falls back to the item's translucent color when the habit has none
                                    it.setColor(i?.colorHex?.toColorInt() ?: alphaColor)
                                }
                        }.toBitmap(context.toPx(38),context.toPx(38), Bitmap.Config.ARGB_8888)
                )

                if (i?.text.isNullOrBlank()) {
                    rv.setViewVisibility(R.id.check_btn_checkImage, View.VISIBLE)
                    rv.setViewVisibility(R.id.check_btn_text, View.GONE)
                } else {
                    rv.setTextViewText(
                        R.id.check_btn_text,
                        i?.text
                    )
                    rv.setViewVisibility(R.id.check_btn_checkImage, View.GONE)
                    rv.setViewVisibility(R.id.check_btn_text, View.VISIBLE)
                }
            }

            // Fill-in intents for the list click template: the check button queues the habit as done,
            // the icon and the text open the habit view.
            rv.setOnClickFillInIntent(R.id.check_btn, getFillIntent(item, habit))
            // The icon and the text row both carry the view flag, so either one opens the habit.
            rv.setOnClickFillInIntent(R.id.imageLayout, getViewIntent(item,habit))
            rv.setOnClickFillInIntent(R.id.linearLayout, getViewIntent(item,habit))



            return rv
        }

        override fun getLoadingView(): RemoteViews? {
            // You can create a custom loading view (for instance when getViewAt() is slow.) If you
            // return null here, you will get the default loading view.
            return null
        }

        override fun getViewTypeCount(): Int {
            return 1
        }

        override fun getItemId(position: Int): Long {
            val itemId = items[position].id
            // Ids come from the item id's consistentHash, and items without an id fall back to
            // their position.
            return itemId?.consistentHash() ?: position.toLong()
        }

        override fun hasStableIds(): Boolean {
            return true
        }

        companion object {
            private const val TAG = "habit_widget_service"
        }
    }

}

/**
 * Created on first use and bound to the main looper, so posted work runs on the UI thread.
 */
private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

// Hash that stays the same across process runs, unlike String.hashCode-based seeds.
fun String.consistentHash(): Long {
    // Polynomial hash over UTF-16 code units: for "ab" it gives (start·31 + 97)·31 + 98, and it
    // wraps on Long overflow.
    var h = 1125899906842597L
    for (element in this) h = 31 * h + element.code
    return h
}

internal fun getBitmap(pathD: String): Bitmap {
    val svg = SVG.getFromString(pathD)
    // The markup is drawn onto a fixed 65 by 65 pixel ARGB bitmap.
    val bitmap = Bitmap.createBitmap(65, 65, Bitmap.Config.ARGB_8888)
    svg.renderToCanvas(Canvas(bitmap))
    return bitmap
}

fun MethodChannel.invokeMethodWait(method: String, args: Any?): ListenableFuture<Any?> {
    // Posts the channel call to the main thread and completes the future from its callback:
    // success passes the reply through, and an error yields null.
    val future = CallbackToFutureAdapter.getFuture<Any?> {
        runBlockingMainThread {
            invokeMethod(method, args, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    it.set(result)
                }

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
    // Runs callback inline on the main thread, otherwise posts it to mainHandler and blocks on get
    // until it has run.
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

/**
 * Keeps the RGB of color and replaces its alpha: 0.165 gives (255 × 0.165).toInt() = 42, truncated
 * toward zero.
 */
fun setAlphaColor(color: Int, alpha: Float): Int {
    return Color.argb(
        (255 * alpha).toInt(),
        Color.red(color),
        Color.green(color),
        Color.blue(color)
    )
}

/**
 * Scales dp by the display density and truncates, for example 38 dp at density 2.75 gives 104.5,
 * so 104.
 */
fun Context.toPx(dp: Int): Int {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp.toFloat(), resources.displayMetrics
    ).toInt()
}
