package com.elvaria.companion.position

/**
 * One finished locate: what was asked, the steps taken and the result.
 */
data class LocateEntry(
    val at: Long,
    val source: String,
    val caller: String,
    val selection: String,
    val selectionLength: Int,
    val rawShared: String,
    val hint: String,
    val steps: List<String>,
    val result: String,
    val elapsedMs: Long,
    val indexStats: String,
)
