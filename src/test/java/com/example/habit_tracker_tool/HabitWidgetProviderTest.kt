/*
 * Drives both habit widget providers under Robolectric, using the recording host shadow and the
 * played Dart side from WidgetHost. Setup binds widget 1 to HabitWidgetProvider and widget 2 to
 * HabitWidgetProviderLight, and updates both. The Dart side answers processWidgetData with a
 * one-habit payload. The tests then check four things: which layout and list service each widget
 * names, where its buttons lead, what a row tick queues, and which lists the host is told to
 * reload.
 */
package com.example.habit_tracker_tool

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingAppWidgetManager::class])
class HabitWidgetProviderTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val payload = """{"items":[{"id":"run","name":"Run","emoji":"R","colorHex":"#ff8800",
        "itemHabits":[{"whenEpochMills":86400000},{},{},{},{},{},{}]}]}"""

    @Before
    fun widgets() {
        addWidget(context, 1, HabitWidgetProvider::class.java)
        addWidget(context, 2, HabitWidgetProviderLight::class.java)
        // Every processWidgetData call gets the same payload; no test here reads the
        // doneHabitProvider events.
        playDartSide(mutableListOf()) { payload }
    }

    /** Taps [viewId] on widget [widgetId] as shown by the host. */
    private fun tap(viewId: Int, widgetId: Int = 1) {
        host(context).getViewFor(widgetId).findViewById<View>(viewId)!!.performClick()
        // Idling the main looper lets the click's broadcast or activity start finish before the
        // caller asserts.
        shadowOf(context.mainLooper).idle()
    }

    @Test
    fun eachWidgetGetsTheLayoutOfItsProvider() {
        assertEquals(R.layout.habit_widget_layout, host(context).views[1]!!.layoutId)
        assertEquals(R.layout.habit_widget_layout_light, host(context).views[2]!!.layoutId)
        val list = held(host(context).views[2]!!, R.id.widget_list)
        // The list's adapter intent must be the only Intent held for widget_list, and it must
        // carry widget 2's id and the light layout.
        val service = list.filterIsInstance<Intent>().single()
        assertEquals(ComponentName(context, HabitWidgetService::class.java), service.component)
        assertEquals(2, service.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertEquals(R.layout.habit_widget_layout_light, service.getIntExtra(HabitWidgetProvider.EXTRA_WIDGET_LAYOUT_ID, 0))
        // held collects plain Int fields at the top level, so the empty view's id shows up here
        // when the list has one set.
        assertTrue(R.id.empty_view in list)
    }

    @Test
    fun buttonsOpenTheAppAndRefreshTheirOwnWidget() {
        tap(R.id.add_btn)
        val add = shadowOf(context).nextStartedActivity
        assertEquals("add_habit_action", add.getStringExtra("actionId"))
        assertEquals(-1, add.getIntExtra("notificationId", 0))
        tap(R.id.headerLayout, 2)
        assertEquals(Intent.ACTION_MAIN, shadowOf(context).nextStartedActivity.action)
        // Drops any reloads recorded by earlier steps, so only the refresh tap is counted.
        host(context).reloaded.clear()
        tap(R.id.refresh_button, 2)
        // Only widget 2 is reloaded; widget 1 is left alone.
        assertEquals(listOf(2), host(context).reloaded)
    }

    @Test
    fun tickQueuesAReminderAndReloadsThatList() {
        val row = openList(context, 1).getViewAt(0)
        host(context).reloaded.clear()
        // Fills widget 1's click template with the check button's fill-in intent, as the host
        // would.
        clickRow(context, 1, row, R.id.check_btn)
        // The tick should be stored as exactly one JSON file in the queue directory.
        val event = JSONObject(HabitWidgetProvider.getQueueDir(context).listFiles()!!.single().readText())
        assertEquals("run", event.getString("id"))
        assertEquals("reminder", event.getString("type"))
        // The expected date is 86400000 formatted as yyyy-MM-dd in the JVM's default time zone.
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date(86400000)), event.getString("when"))
        assertEquals(1, event.getInt("appWidgetId"))
        assertEquals(listOf(1), host(context).reloaded)
    }

    @Test
    fun iconAndTextOpenTheHabitInTheApp() {
        val row = openList(context, 1).getViewAt(0)
        for (area in listOf(R.id.imageLayout, R.id.linearLayout)) {
            clickRow(context, 1, row, area)
            val started = shadowOf(context).nextStartedActivity
            assertEquals("/view?id=run", started.getStringExtra("actionId"))
            assertEquals(context.packageManager.getLaunchIntentForPackage(context.packageName)!!.component, started.component)
        }
        // Opening a habit must queue nothing, unlike a tick.
        assertTrue(HabitWidgetProvider.getQueueDir(context).listFiles()!!.isEmpty())
    }

    @Test
    fun appWideUpdateReloadsEveryList() {
        addWidget(context, 3, HabitWidgetProvider::class.java)
        host(context).reloaded.clear()
        // This broadcast carries no EXTRA_APPWIDGET_IDS, unlike the one addWidget sends.
        broadcast(context, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(context, HabitWidgetProvider::class.java)))
        // containsAll allows other reload entries besides widgets 1 and 3.
        assertTrue(host(context).reloaded.containsAll(listOf(1, 3)))
    }
}
