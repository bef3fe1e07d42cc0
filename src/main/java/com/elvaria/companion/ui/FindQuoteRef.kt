/*
 * Looks up the registry's first file reference whose key equals the given key.
 */
package com.elvaria.companion.ui

import com.elvaria.companion.quotes.QuoteFileRef

internal class FindQuoteRef(
    private val activity: QuoteBookActivity,
    private val key: String,
) {
    /**
     * Null when nothing matches; with duplicate keys the first one listed wins.
     */
    suspend operator fun invoke(): QuoteFileRef? = activity.registry.all().firstOrNull {
        it.key == key
    }
}
