/*
 * Prints what the widgets show for a payload instead of asserting it. For each widget it prints
 * the layout name and visible texts, then prints every list row with its icon kind. When a first
 * row exists, it also prints the Dart events and the started activity after that row is ticked and
 * opened.
 */
package com.example.habit_tracker_tool

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts the widget under Robolectric: `mvn -B test -Dtest=WidgetExample [-Dpayload=FILE]`. It plays the
 * home screen and the app's Dart side, whose processWidgetData answers with the JSON in FILE.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingAppWidgetManager::class])
class WidgetExample {
    private val context: Application = RuntimeEnvironment.getApplication()

    /**
     * Walks the tree depth first and keeps the non-empty text of each visible TextView; only the
     * TextView's own visibility is checked, not its parents'.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() && view.visibility == View.VISIBLE }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun run() {
        // Without -Dpayload, the bundled sample_payload.json resource is used.
        val payload = System.getProperty("payload")?.let { File(it).readText() }
            ?: javaClass.getResource("/sample_payload.json")!!.readText()
        val events = mutableListOf<String>()
        playDartSide(events) { payload }

        addWidget(context, 1, HabitWidgetProvider::class.java)
        addWidget(context, 2, HabitWidgetProviderLight::class.java)
        for (id in 1..2) {
            val layout = context.resources.getResourceEntryName(host(context).views[id]!!.layoutId)
            println("widget $id ($layout): ${texts(host(context).getViewFor(id))}")
        }

        val factory = openList(context, 1)
        val rows = (0 until factory.count).map { factory.getViewAt(it) }
        for (row in rows) {
            val shown = row.apply(context, FrameLayout(context))
            // A visible image view means the row uses an SVG icon; otherwise it shows an emoji.
            val icon = if (shown.findViewById<View>(R.id.image)!!.visibility == View.VISIBLE) "SVG" else "emoji"
            println("row ($icon icon): ${texts(shown)}")
        }
        // An empty item list has no row to click.
        if (rows.isNotEmpty()) {
            clickRow(context, 1, rows[0], R.id.check_btn)
            clickRow(context, 1, rows[0], R.id.linearLayout)
            // Reloading hands the queued tick to the Dart side, as HabitWidgetServiceTest checks,
            // so events is filled before it is printed.
            factory.onDataSetChanged()
            events.forEach { println("Dart got doneHabitProvider: $it") }
            val started = shadowOf(context).nextStartedActivity
            println("app opened: $started actionId=${started.getStringExtra("actionId")}")
        }
        // Tears the factory down so its rows are cleared.
        factory.onDestroy()
    }
}
