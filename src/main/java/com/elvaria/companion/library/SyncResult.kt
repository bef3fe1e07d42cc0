package com.elvaria.companion.library

/** Counts from a library sync run. */
data class SyncResult(
    val indexed: Int,
    val skipped: Int,
    val removed: Int,
    val failed: Int,
    val suspectListing: Boolean = false,
)
