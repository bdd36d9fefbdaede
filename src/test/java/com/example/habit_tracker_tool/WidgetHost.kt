// Plays, for the tests and WidgetExample, the parts that Android's home screen (the widget host) and the
// app's Dart side play on a device.
package com.example.habit_tracker_tool

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import java.lang.reflect.Modifier
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAppWidgetManager
import org.xmlpull.v1.XmlPullParser

/** Keeps what the host would: each widget's views, and the widgets whose list it was told to reload. */
@Implements(AppWidgetManager::class)
class RecordingAppWidgetManager : ShadowAppWidgetManager() {
    val views = HashMap<Int, RemoteViews>()
    val reloaded = mutableListOf<Int>()

    @Implementation
    override fun updateAppWidget(appWidgetId: Int, views: RemoteViews) {
        super.updateAppWidget(appWidgetId, views)
        this.views[appWidgetId] = views
    }

    @Implementation
    fun notifyAppWidgetViewDataChanged(appWidgetId: Int, viewId: Int) {
        reloaded += appWidgetId
    }

    @Implementation
    fun notifyAppWidgetViewDataChanged(appWidgetIds: IntArray, viewId: Int) {
        reloaded += appWidgetIds.toList()
    }
}

fun host(context: Context): RecordingAppWidgetManager = Shadow.extract(AppWidgetManager.getInstance(context))

/** Binds widget [id] to [provider] with the provider info its manifest meta-data names, then updates it. */
fun addWidget(context: Context, id: Int, provider: Class<out AppWidgetProvider>) {
    val component = ComponentName(context, provider)
    val meta = context.packageManager.getReceiverInfo(component, PackageManager.GET_META_DATA).metaData
    val xml = context.resources.getXml(meta.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
    while (xml.next() != XmlPullParser.START_TAG) continue
    val info = AppWidgetProviderInfo()
    info.provider = component
    info.initialLayout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0)
    host(context).addBoundWidget(id, info)
    broadcast(context, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
}

fun broadcast(context: Context, intent: Intent) {
    context.sendBroadcast(intent)
    shadowOf(Looper.getMainLooper()).idle()
}

/** The intents, pending intents and view ids that [views] holds for [viewId]; RemoteViews keeps its actions private. */
fun held(views: RemoteViews, viewId: Int): List<Any> {
    val found = mutableListOf<Any>()
    fun collect(o: Any, depth: Int) {
        generateSequence<Class<*>>(o.javaClass) { it.superclass }.flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) }.forEach { f ->
                f.isAccessible = true
                when (val v = f.get(o)) {
                    is Intent, is PendingIntent -> found += v
                    is Int -> if (f.name != "mViewId" && depth == 0) found += v
                    null -> {}
                    else -> if (depth == 0 && v.javaClass.name.startsWith("android.widget.RemoteViews")) collect(v, 1)
                }
            }
    }
    val actions = RemoteViews::class.java.getDeclaredField("mActions").apply { isAccessible = true }.get(views) as List<*>
    actions.filter { a ->
        generateSequence<Class<*>>(a!!.javaClass) { it.superclass }.firstNotNullOfOrNull { c ->
            c.declaredFields.firstOrNull { it.name == "mViewId" }?.apply { isAccessible = true }?.get(a)
        } == viewId
    }.forEach { collect(it!!, 0) }
    return found
}

/**
 * Plays the Dart side's initWidgetData: the list's channel answers processWidgetData with [payload]
 * (an error when it gives null) and hands each doneHabitProvider event to [events].
 */
fun playDartSide(events: MutableList<String>, payload: () -> String?) {
    DartExecutor.registerEntrypoint("initWidgetData") { executor, args ->
        MethodChannel(executor, "habit_widget_service_${args!![0]}").setMethodCallHandler { call, result ->
            when (call.method) {
                "processWidgetData" -> payload()?.let { result.success(it) } ?: result.error("failed", null, null)
                "doneHabitProvider" -> {
                    events += call.arguments as String
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }
}

/** Clicks [viewId] of list row [row] as the host does: the widget's click template, filled in with the row's intent. */
fun clickRow(context: Context, widgetId: Int, row: RemoteViews, viewId: Int) {
    val template = held(host(context).views[widgetId]!!, R.id.widget_list).filterIsInstance<PendingIntent>().single()
    template.send(context, 0, held(row, viewId).filterIsInstance<Intent>().single())
    shadowOf(Looper.getMainLooper()).idle()
}

/** Opens widget [id]'s list as Android does, through the service intent the widget's views name. */
fun openList(context: Context, id: Int): RemoteViewsService.RemoteViewsFactory {
    val intent = held(host(context).views[id]!!, R.id.widget_list).filterIsInstance<Intent>().single()
    return Robolectric.setupService(HabitWidgetService::class.java).onGetViewFactory(intent)
        .apply { onCreate(); onDataSetChanged() }
}
