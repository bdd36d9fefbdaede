/*
 * Holds one widget item's text, emoji, color and habit entries; every field is nullable and
 * defaults to null.
 */
package com.example.habit_tracker_tool

data class WidgetPayloadItem(
    val id: String? = null,
    val emoji: String? = null,
    val emojiPath: String? = null,
    val name: String? = null,
    val desc: String? = null,
    val colorHex: String? = null,
    val itemHabits: List<WidgetPayloadItemHabit>? = null,
)
