package com.elvaria.companion.library

/** Progress of a library sync run. */
data class SyncProgress(
    val done: Int = 0,
    val total: Int = 0,
    val running: Boolean = false,
    val error: String? = null,
)
