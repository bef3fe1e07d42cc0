package com.elvaria.companion.position

// Hint → book-filename matching. Latin ↔ Russian filenames are bridged by a
// plain transliteration table — at token granularity we need recall
// ("l" ↔ "л"), not true phonetics.

private val NON_ALNUM = Regex("[^\\p{L}\\p{N}]+")

private val CYRILLIC_TO_LATIN = mapOf(
    'а' to "a", 'б' to "b", 'в' to "v", 'г' to "g", 'д' to "d", 'е' to "e", 'ё' to "e",
    'ж' to "zh", 'з' to "z", 'и' to "i", 'й' to "y", 'к' to "k", 'л' to "l", 'м' to "m",
    'н' to "n", 'о' to "o", 'п' to "p", 'р' to "r", 'с' to "s", 'т' to "t", 'у' to "u",
    'ф' to "f", 'х' to "kh", 'ц' to "ts", 'ч' to "ch", 'ш' to "sh", 'щ' to "sch",
    'ъ' to "", 'ы' to "y", 'ь' to "", 'э' to "e", 'ю' to "yu", 'я' to "ya",
)

/**
 * ё folds to е before splitting, so both spellings give the same words.
 */
private fun normalizeHintText(s: String): String =
    s.lowercase().replace('ё', 'е').replace(NON_ALNUM, " ").trim()

/** Cyrillic → Latin so one tokeniser serves both scripts. Other chars pass through. */
private fun transliterate(s: String): String = buildString(s.length + 8) {
    // The table holds lowercase letters only, so input must be lowercased first, as hintScore
    // does.
    for (c in s) append(CYRILLIC_TO_LATIN[c] ?: c)
}

/** Tokens worth matching: ≥3 chars. */
private fun tokenize(s: String): List<String> =
    NON_ALNUM.split(s).filter { it.length >= 3 }

/**
 * Minimum shared prefix for [wordMatchesToken] — shorter and we'd pair up
 * noise, while transliteration drift still shares the leading chars.
 */
private const val MIN_SHARED_PREFIX = 5

/**
 * Length of the common prefix between [a] and [b]. Counts chars one by one
 * until the first mismatch.
 */
private fun commonPrefixLength(a: String, b: String): Int {
    var i = 0
    while (i < a.length && i < b.length && a[i] == b[i]) i++
    return i
}

/**
 * Does [word] equal [token], or share at least [MIN_SHARED_PREFIX] leading
 * chars with it? Prefix comparison tolerates inflected endings.
 */
private fun wordMatchesToken(word: String, token: String): Boolean =
    word == token || commonPrefixLength(word, token) >= MIN_SHARED_PREFIX

/**
 * Normalized hint words of at least 3 chars; shorter ones only add noise.
 */
fun hintWords(hint: String): List<String> =
    normalizeHintText(hint).split(' ')
        .filter { it.length >= 3 }

/**
 * Number of [hintWords] that match at least one token of [fileName],
 * both sides transliterated. Distinct words, not matches found.
 */
fun hintScore(fileName: String, hint: String): Int {
    val tokens = tokenize(normalizeHintText(fileName)).map { transliterate(it) }
    // A filename with no token of 3+ chars scores 0 for any hint.
    if (tokens.isEmpty()) return 0
    return hintWords(hint).count { w ->
        val word = transliterate(w)
        // Words are compared after transliteration, e.g. "толстого" becomes "tolstogo" and shares
        // six leading chars with "tolstoy".
        tokens.any { wordMatchesToken(word, it) }
    }
}

/**
 * True when [score] came from words [hint] actually had, not from a hint
 * that was empty, blank or all filler.
 */
fun isConfident(score: Int, hint: String): Boolean =
    score > 0 && hintWords(hint).isNotEmpty()

/**
 * Winner by [score], unless the maximum is shared — a tie means the scores
 * cannot tell the candidates apart.
 */
fun <T> uniqueBest(items: List<T>, score: (T) -> Int): Pair<T, Int>? {
    var best: T? = null
    var bestScore = -1
    var tied = false
    for (t in items) {
        val s = score(t)
        when {
            // A later higher score clears an earlier tie, so only a tie at the maximum yields
            // null.
            s > bestScore -> { best = t; bestScore = s; tied = false }
            s == bestScore -> tied = true
        }
    }
    // Empty items also give null; scores 2, 2, 1 give null, while 1, 3 give the second item with
    // 3.
    return if (best == null || tied) null else best to bestScore
}
