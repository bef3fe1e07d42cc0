/*
 * Zero-argument callback that clears the activity's selection, through the same call as
 * ClearSelectionAction.
 */
package com.elvaria.companion.ui

internal class ClearSelectionOnBackAction(
    private val activity: QuoteBookActivity,
) : () -> Unit {
    override fun invoke() {
        activity.clearSelection()
    }
}
