package com.example.habit_tracker_tool

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

open class HabitWidgetProvider() : AppWidgetProvider() {
    companion object {
        /**
         * Only the string values matter; they must match the extras HabitWidgetService puts in its
         * fill-in intents.
         */
        const val EXTRA_CLICKED_ITEM = "EXTRA_CLICKED_FILE"
        const val EXTRA_CLICKED_VIEW_ITEM = "EXTRA_CLICKED_FILE_WHEN_VIEW"
        const val EXTRA_CLICKED_WHEN_ITEM = "EXTRA_CLICKED_FILE_WHENmills"
        const val EXTRA_WIDGET_LAYOUT_ID = "HabitWidgetProvider_LAYOUT_ID"

        const val LIST_ITEM_CLICKED_ACTION = "LIST_ITEM_CLICKED_ACTION"
        private const val REFRESH_WIDGET_ACTION = "HabitWidgetProvider_REFRESH_WIDGET_ACTION"
        /**
         * super.onReceive already routes this action to onUpdate, and this branch also refreshes
         * every list.
         */
        const val ACTION_WIDGET_UPDATE = AppWidgetManager.ACTION_APPWIDGET_UPDATE

        /**
         * Throws if the package has no launcher activity.
         */
        fun getLaunchIntent(context: Context) :Intent {
            val appPackageName = context.packageName

            // use the intent as defined in AndroidManifest
            return context.packageManager.getLaunchIntentForPackage(appPackageName)!!
        }

        /**
         * Clicks are queued here as files for HabitWidgetService to consume. mkdir leaves an
         * existing folder alone.
         */
        fun getQueueDir(context: Context?)= File( context!!.getExternalFilesDir(null), "onReceiveQueue").also { it.mkdir() }


    }


    override fun onReceive(context: Context?, intent: Intent) {
        // Runs first so standard widget broadcasts still reach onUpdate and the other callbacks.
        super.onReceive(context, intent)

        
        when (intent.action) {
            REFRESH_WIDGET_ACTION -> {
                val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(widgetId, R.id.widget_list)
            }
            LIST_ITEM_CLICKED_ACTION -> {
                val itemId = intent.getStringExtra(EXTRA_CLICKED_ITEM)
                val when_ = intent.getLongExtra(EXTRA_CLICKED_WHEN_ITEM,0)
                val appWidgetId= intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)

                if(intent.getBooleanExtra(EXTRA_CLICKED_VIEW_ITEM, false)){
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                    // overwrites its extras. It is sent at once, so the last click's extras are
                    // the ones used.
                    val viewIntent= getLaunchIntent(context!!).setAction("SELECT_FOREGROUND_NOTIFICATION")
                        .putExtra("notificationId",-2)
                        .putExtra("actionId","/view?id=$itemId")
                        .putExtra("cancelNotification",true)

                    // Create PendingIntent
                    val pendingIntent =
                        PendingIntent.getActivity(
                            context, 0, viewIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )

                    // Perform the operation associated with our
                    // pendingIntent
                    pendingIntent.send()
                }else {

                    // Values are inserted as is, so a null itemId becomes "null" and a missing
                    // time is 0. The day uses the default time zone; in UTC, 86400000 ms gives
                    // 1970-01-02.
                    val event= """
                    {
                        "id": "${itemId}",
                        "type": "reminder",
                        "when": "${SimpleDateFormat("yyyy-MM-dd",Locale.ROOT).format(Date(when_))}",
                        "appWidgetId": ${appWidgetId},
                        "ignoreIfAlreadyDone": false
                        }
                    """.trimIndent()


                    // A random name per click keeps simultaneous clicks from overwriting each
                    // other. The file must exist before the notify below.
                    File(
                        getQueueDir(context).path,
                        "${UUID.randomUUID()}.txt"
                    ).writeText(
                        event
                    )

                    val widgetId = intent.getIntExtra(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID
                    )
                    // This makes the factory's onDataSetChanged drain the queue and reload the
                    // list.
                    AppWidgetManager.getInstance(context)
                        .notifyAppWidgetViewDataChanged(widgetId, R.id.widget_list)
                }
            }
            ACTION_WIDGET_UPDATE -> {
                val widgetManager = AppWidgetManager.getInstance(context)
                // Covers only widgets registered under this exact class, not subclasses.
                val widgetIds = widgetManager.getAppWidgetIds(ComponentName(context!!, HabitWidgetProvider::class.java))
                widgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.widget_list)
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { appWidgetId ->
            val appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId)
            // Assumes appWidgetId is bound, since getAppWidgetInfo returns null otherwise. The
            // light look is chosen by the provider's initial layout.
            val isLight = appWidgetInfo.initialLayout == R.layout.habit_widget_layout_light



            val views = RemoteViews(context.packageName, if (isLight) R.layout.habit_widget_layout_light else R.layout.habit_widget_layout)
            views.setEmptyView(R.id.widget_list, R.id.empty_view)

            // Set up the intent that starts the HabitWidgetService, which will
            // provide the views for this collection.
            val intent = Intent(context, HabitWidgetService::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)

                // Lets the service pick the matching row layout.
                putExtra(EXTRA_WIDGET_LAYOUT_ID, appWidgetInfo.initialLayout)
                // When intents are compared, the extras are ignored, so we need to embed the extras
                // into the data so that the extras will not be ignored.
                setData(Uri.parse(this.toUri(Intent.URI_INTENT_SCHEME)))
            }
            views.setRemoteAdapter(R.id.widget_list, intent)


            // Create an intent to set click listener in the onReceive() method.
            val refreshIntent = Intent(context, HabitWidgetProvider::class.java).apply {
                action = REFRESH_WIDGET_ACTION
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
            }
            // All widgets share request code 0. The per-widget data URI keeps their PendingIntents
            // apart, so one widget's extras are not replaced by another's.
            val clickPendingIntent = PendingIntent.getBroadcast(
                context, 0, refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Set the click listener for the refresh button.
            views.setOnClickPendingIntent(R.id.refresh_button, clickPendingIntent)



            // Create an intent to set click listener for the list items
            val listClickIntent = Intent(context, HabitWidgetProvider::class.java).apply {
                action = LIST_ITEM_CLICKED_ACTION
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            // Borrows refreshIntent's per-widget URI. The different action still keeps this
            // PendingIntent separate from the refresh one.
            listClickIntent.data = Uri.parse(refreshIntent.toUri(Intent.URI_INTENT_SCHEME))
            // Mutable: an immutable template drops the rows' fill-in extras.
            val listClickPendingIntent = PendingIntent.getBroadcast(
                context, 0, listClickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )

            // Set the click listener template for the list items.
            views.setPendingIntentTemplate(R.id.widget_list, listClickPendingIntent)


            //base click pending intents
            // Opens the app on the add-habit action
            val actionIntent = getLaunchIntent(context).setAction("SELECT_FOREGROUND_NOTIFICATION")
                .putExtra("notificationId", -1)
                .putExtra("actionId", "add_habit_action")
                .putExtra("cancelNotification",true)
            // Both PendingIntents use code 9999. They stay distinct because this intent's action
            // differs from the launcher intent's MAIN action.
            val addBtnIntent =
                PendingIntent.getActivity(
                    context, 9999, actionIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            views.setOnClickPendingIntent(R.id.add_btn, addBtnIntent)
            // Opens the app
            val actionIntent2 = getLaunchIntent(context)
            val openAppIntent=
                PendingIntent.getActivity(
                    context, 9999, actionIntent2,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            views.setOnClickPendingIntent(R.id.headerLayout, openAppIntent)

            // Replaces the widget's whole view set.
            appWidgetManager.updateAppWidget(appWidgetId, views)

        }
    }



}

/** The light widget: the same provider, registered again with the light initial layout. */
class HabitWidgetProviderLight : HabitWidgetProvider()
