/*
 * Locates a paragraph by section index; ordering compares section, then paragraph.
 */
package com.elvaria.companion.book

data class TextPoint(val section: Int, val paragraph: Int) : Comparable<TextPoint> {
    override fun compareTo(other: TextPoint): Int = compareValuesBy(this, other, { it.section }, { it.paragraph })
}
