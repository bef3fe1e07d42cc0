/*
 * Sealed result type with three outcomes, each carrying a file name.
 */
package com.elvaria.companion.quotes

sealed class QuoteResult {
    data class Saved(val fileName: String) : QuoteResult()
    data class Duplicate(val fileName: String) : QuoteResult()
    /**
     * Only this outcome also carries a reason string.
     */
    data class Queued(val fileName: String, val reason: String) : QuoteResult()
}
