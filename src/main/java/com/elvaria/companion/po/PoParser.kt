package com.elvaria.companion.po

/**
 * Parser for one-line `.po` position files.
 */
object PoParser {

    /**
     * Keeps the numbers after '*' and '#' plus the percent; the other two are only checked.
     */
    private val PATTERN = Regex(
        """^\s*\d+\*(\d+)@\d+#(\d+):([\d.]+)%\s*$""",
    )

    /** Returns null if [raw] is not a valid PO line. */
    fun parse(raw: String): PoPosition? {
        val match = PATTERN.matchEntire(raw) ?: return null
        val (chapter, offset, percent) = match.destructured
        return PoPosition(
            chapter = chapter.toInt(),
            offset = offset.toInt(),
            percent = percent.toDouble(),
        )
    }
}
