package com.elvaria.companion.text

/**
 * Runs of whitespace, including U+00A0 NBSP, U+2000..U+200A, U+202F narrow NBSP,
 * U+205F medium math space and U+3000 ideographic space.
 */
val WHITESPACE = Regex("[\\s\\u00A0\\u2000-\\u200A\\u202F\\u205F\\u3000]+")
