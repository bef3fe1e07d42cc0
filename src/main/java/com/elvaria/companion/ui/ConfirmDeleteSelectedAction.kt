/*
 * Zero-argument callback that forwards to the activity's confirmDeleteSelected when invoked.
 */
package com.elvaria.companion.ui

internal class ConfirmDeleteSelectedAction(
    private val activity: QuoteBookActivity,
) : () -> Unit {
    override fun invoke() {
        activity.confirmDeleteSelected()
    }
}
