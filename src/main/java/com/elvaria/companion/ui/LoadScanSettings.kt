package com.elvaria.companion.ui

import com.elvaria.companion.settings.Settings

/** Loads the settings used for a scan. */
internal suspend fun loadScanSettings(activity: QuotesActivity): Settings = activity.repository.load()
