/*
 * One habit entry: colorHex and text default to null, whenEpochMills to 0L.
 */
package com.example.habit_tracker_tool

data class WidgetPayloadItemHabit(
    val colorHex: String? = null,
    val whenEpochMills: Long = 0L,
    val text: String? = null,
)
