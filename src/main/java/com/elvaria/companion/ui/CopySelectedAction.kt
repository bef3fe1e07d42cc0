/*
 * Zero-argument callback that forwards to the activity's copySelected when invoked.
 */
package com.elvaria.companion.ui

internal class CopySelectedAction(
    private val activity: QuoteBookActivity,
) : () -> Unit {
    override fun invoke() {
        activity.copySelected()
    }
}
