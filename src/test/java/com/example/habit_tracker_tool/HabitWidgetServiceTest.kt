/*
 * Exercises HabitWidgetService's list factory and FlutterEngineWrapper against the stubbed Flutter
 * classes and the played Dart side. The payload has two habits. Run has a description, an emoji
 * and a colored "3/5" day entry. Read has a blank description and an SVG icon. Events that reach
 * the Dart side collect in events, and payload can be replaced or set to null between reloads to
 * test reordering and a failed answer.
 */
package com.example.habit_tracker_tool

import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViewsService
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingAppWidgetManager::class])
class HabitWidgetServiceTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    /**
     * Seven day entries; only the first has a color and a text.
     */
    private val week = "[{\"colorHex\":\"#00aa00\",\"text\":\"3/5\"},{},{},{},{},{},{}]"
    private val svg = "<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 4 4'><rect width='4' height='4'/></svg>"
    private val run = """{"id":"run","name":"Run","desc":"5 km","emoji":"R","colorHex":"#ff8800","itemHabits":$week}"""
    /**
     * desc is a single space, which the row test expects to be hidden.
     */
    private val read = """{"id":"read","name":"Read","desc":" ","emojiPath":"$svg","colorHex":"#0088ff","itemHabits":[{},{},{},{},{},{},{}]}"""
    private var payload: String? = """{"items":[$run,$read]}"""

    @Before
    fun widget() {
        addWidget(context, 1, HabitWidgetProvider::class.java)
        playDartSide(events) { payload }
    }

    /**
     * Inflates the row's RemoteViews into a real view tree so that texts and visibility can be
     * read.
     */
    private fun row(factory: RemoteViewsService.RemoteViewsFactory, position: Int) =
        factory.getViewAt(position).apply(context, FrameLayout(context))

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE

    @Test
    fun loadingHandsUpToThreeQueuedEventsToDartThenLoadsTheRows() {
        val tick = Intent(context, HabitWidgetProvider::class.java).setAction(HabitWidgetProvider.LIST_ITEM_CLICKED_ACTION)
        // The same Intent is reused; putExtra overwrites the extra, so the broadcasts carry habit0
        // through habit3 in turn.
        repeat(4) { broadcast(context, tick.putExtra(HabitWidgetProvider.EXTRA_CLICKED_ITEM, "habit$it")) }
        val factory = openList(context, 1)
        // One load hands over three events, so one of the four queued files is left behind.
        assertEquals(3, events.size)
        assertEquals(1, HabitWidgetProvider.getQueueDir(context).listFiles()!!.size)
        assertEquals(2, factory.count)

        // A null payload makes processWidgetData answer with an error. The test expects the last
        // event to be delivered anyway, the two earlier rows to stay, and the queue to end empty.
        payload = null
        factory.onDataSetChanged()
        assertEquals(4, events.size)
        assertEquals(2, factory.count)
        assertEquals(0, HabitWidgetProvider.getQueueDir(context).listFiles()!!.size)
    }

    @Test
    fun rowsShowTheirHabit() {
        val factory = openList(context, 1)
        // Order: description, emoji text, SVG image, check text, check image.
        val parts = listOf(R.id.desc, R.id.emojiTextView, R.id.image, R.id.check_btn_text, R.id.check_btn_checkImage)
        val emojiRow = row(factory, 0)
        assertEquals("Run", emojiRow.text(R.id.name))
        assertEquals("5 km", emojiRow.text(R.id.desc))
        assertEquals("R", emojiRow.text(R.id.emojiTextView))
        // Run shows its description, emoji and progress text; the SVG image and check image are
        // hidden.
        assertEquals(listOf(true, true, false, true, false), parts.map { emojiRow.shown(it) })
        assertEquals("3/5", emojiRow.text(R.id.check_btn_text))

        val svgRow = row(factory, 1)
        // Read is the reverse: its blank description and emoji are hidden, while the image and
        // check image are shown.
        assertEquals(listOf(false, false, true, false, true), parts.map { svgRow.shown(it) })
    }

    @Test
    fun rowIdsFollowTheItemAcrossReloads() {
        val factory = openList(context, 1)
        val runId = factory.getItemId(0)
        assertNotEquals(runId, factory.getItemId(1))
        payload = """{"items":[$read,$run]}"""
        factory.onDataSetChanged()
        // After the order is swapped, Run sits at position 1 and keeps the same id, so ids follow
        // the item, not the position.
        assertEquals(runId, factory.getItemId(1))
    }

    @Test
    fun teardownClearsTheRowsAndStopsTheEngine() {
        val factory = openList(context, 1)
        // After onDestroy the factory has no rows, and a later reload does not fill it again.
        factory.onDestroy()
        assertEquals(0, factory.count)
        factory.onDataSetChanged()
        assertEquals(0, factory.count)

        val engine = FlutterEngineWrapper("svc")
        // Before start, and after stop, getMethodChannel throws NullPointerException.
        assertThrows(NullPointerException::class.java) { engine.getMethodChannel() }
        engine.start(context)
        val channel = engine.getMethodChannel()
        engine.start(context)
        // A second start keeps the channel created by the first.
        assertSame(channel, engine.getMethodChannel())
        engine.stop()
        assertThrows(NullPointerException::class.java) { engine.getMethodChannel() }
    }
}
