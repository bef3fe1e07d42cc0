/*
 * Suspending check of whether Entitlement finds the reader active now, given what the activity's
 * repository loads.
 */
package com.elvaria.companion.ui

import com.elvaria.companion.settings.Entitlement

internal class ActiveReaderCheck(
    private val activity: QuoteBookActivity,
) {
    /**
     * Any exception from loading or checking yields false.
     */
    suspend operator fun invoke(): Boolean = runCatching {
        Entitlement.readerActive(activity.repository.load(), System.currentTimeMillis())
    }.getOrDefault(false)
}
