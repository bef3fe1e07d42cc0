package com.elvaria.companion.ui

import com.elvaria.companion.settings.Settings
import com.elvaria.companion.source.BookSource
import com.elvaria.companion.source.bookSource

/** Creates the book source from the caller's settings. */
internal suspend fun createScanSource(activity: QuotesActivity, settings: Settings): BookSource =
    bookSource(activity.applicationContext, settings)
