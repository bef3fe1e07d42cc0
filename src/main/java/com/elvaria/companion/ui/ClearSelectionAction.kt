/*
 * Zero-argument callback that clears the activity's current selection when invoked.
 */
package com.elvaria.companion.ui

internal class ClearSelectionAction(
    private val activity: QuoteBookActivity,
) : () -> Unit {
    override fun invoke() {
        activity.clearSelection()
    }
}
