/*
 * Clears the shared SQLite library index on the IO dispatcher, ignoring any failure, then resets
 * the loaded flag and reloads the count.
 */
package com.elvaria.companion.ui

import com.elvaria.companion.library.SqliteLibraryIndex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SettingsActivity.clearIndex() {
    runCatching {
        withContext(Dispatchers.IO) { SqliteLibraryIndex.shared(this@clearIndex).clear() }
    }
    indexCountLoaded = false
    loadIndexCount()
}
