/*
 * Zero-argument callback that calls the activity's selectAll when invoked.
 */
package com.elvaria.companion.ui

internal class SelectAllAction(
    private val activity: QuoteBookActivity,
) : () -> Unit {
    override fun invoke() {
        activity.selectAll()
    }
}
