package com.elvaria.companion.book

/**
 * titlePath ends with this section's title unless that title is empty.
 */
data class Section(
    val title: String,
    val titlePath: List<String>,
    /** Абзацы "своего" текста — без вложенных подсекций (их даёт каждая со своим path). */
    val paragraphs: List<String>
)
