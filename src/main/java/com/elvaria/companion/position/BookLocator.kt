package com.elvaria.companion.position

/**
 * Finds where a selected string is in (or for) the current book.
 * [trace] collects the steps taken.
 */
interface BookLocator {
    /**
     * Pass your own trace to read the steps after the call.
     */
    suspend fun locate(
        selection: String?,
        hint: String? = null,
        trace: MutableList<String> = ArrayList(),
    ): Located
}
