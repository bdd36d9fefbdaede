/*
 * Wraps the widget's item list, which is nullable and defaults to null.
 */
package com.example.habit_tracker_tool

data class WidgetPayload(
    val items: List<WidgetPayloadItem>? = null
)
