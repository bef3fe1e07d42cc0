/*
 * Hands each sync progress value emitted into this collector to the settings activity's index
 * progress display.
 */
package com.elvaria.companion.ui

import com.elvaria.companion.library.SyncProgress
import kotlinx.coroutines.flow.FlowCollector

internal class IndexProgressCollector(
    private val activity: SettingsActivity,
) : FlowCollector<SyncProgress> {
    override suspend fun emit(value: SyncProgress) {
        activity.showIndexProgress(value)
    }
}
