package com.elvaria.companion.quotes

/**
 * Pure selection state over 0-based quote positions.
 */
data class QuoteSelection(val positions: Set<Int> = emptySet()) {
    /**
     * Selection mode is on exactly while at least one position is held.
     */
    val active: Boolean get() = positions.isNotEmpty()
    val count: Int get() = positions.size

    /** Adds or removes a single position; negative positions are ignored. */
    fun toggled(position: Int): QuoteSelection {
        // Returns the same instance, so negatives never enter the set.
        if (position < 0) return this
        return if (position in positions) {
            QuoteSelection(positions - position)
        } else {
            QuoteSelection(positions + position)
        }
    }

    /** Selects every position in `0 until total`. */
    fun all(total: Int): QuoteSelection = QuoteSelection((0 until total.coerceAtLeast(0)).toSet())

    /**
     * An empty list is never all-selected, even though an empty selection also has count 0.
     */
    fun allSelected(total: Int): Boolean = total > 0 && count == total

    /** Drop positions that no longer exist. */
    fun clamped(total: Int): QuoteSelection =
        QuoteSelection(positions.filter { it in 0 until total.coerceAtLeast(0) }.toSet())

    /** Ascending positions. */
    fun sorted(): List<Int> = positions.sorted()
}
