/*
 * Counts indexed books by loading the whole book list from the shared index.
 */
package com.elvaria.companion.ui

import com.elvaria.companion.library.SqliteLibraryIndex

internal suspend fun countIndexedBooks(activity: SettingsActivity): Int {
    return SqliteLibraryIndex.shared(activity).books().size
}
