package com.elvaria.companion.text

private const val MIN_STEM_LEN = 3
/**
 * "прочитать" (9 letters) becomes "прочита", while "мама" (4 letters) stays whole.
 */
private const val TRIM_FROM = 4
private const val TRIM_TAIL_LEN = 2
private val WORDS = Regex("[\\p{L}\\p{N}]+")

/**
 * Checked after lowercasing and ё folding, so entries must be lowercase and spelled with е.
 */
private val STOP_WORDS = setOf(
    "кто", "что", "это", "как",
    "почему", "зачем", "где", "когда",
    "который", "такой", "его", "она", "они", "был", "была", "было", "были",
)

/**
 * Distinct rough stems of the text's words: lowercased, ё folded to е, short and stop words
 * dropped, the last two letters cut from words longer than four.
 */
fun stems(text: String): List<String> = WORDS.findAll(text)
    .map { it.value.lowercase().replace('ё', 'е') }
    .filter { it.length >= MIN_STEM_LEN && it !in STOP_WORDS }
    .map { if (it.length > TRIM_FROM) it.dropLast(TRIM_TAIL_LEN) else it }
    .distinct()
    .toList()

/** Lowercased, ё folded to е, trimmed, with whitespace runs collapsed to single spaces. */
fun normalized(text: String): String = text.lowercase().replace('ё', 'е').trim()
    .split(WHITESPACE)
    .joinToString(" ")
