/*
 * Zero-argument callback that calls the activity's shareSelected when invoked.
 */
package com.elvaria.companion.ui

internal class ShareSelectedAction(
    private val activity: QuoteBookActivity,
) : () -> Unit {
    override fun invoke() {
        activity.shareSelected()
    }
}
