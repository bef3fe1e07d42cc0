package com.elvaria.companion.study

import com.elvaria.companion.text.normalized
import com.elvaria.companion.text.stems

/**
 * Picks read material relevant to a question by matching the question's word stems
 * against paragraphs and entity notes.
 */
object Retriever {

    /** Character budget for retrieved raw passages. */
    const val PASSAGES_CHARS = 6000

    /** Character budget for note-lines about a named entity. */
    const val ENTITY_CHARS = 4000

    /** How many of the best-matching paragraphs anchor the passage retrieval. */
    private const val TOP_PASSAGES = 5

    /** On overflow, keep the earliest lines (the entity's introduction). */
    private const val KEEP_FIRST = 2

    /**
     * The passages of [read] most relevant to [query]: the best matches together with
     * their neighbours, within [PASSAGES_CHARS], in reading order. Paragraphs whose text
     * is in [exclude] are skipped.
     */
    fun passages(read: List<String>, query: String, exclude: Set<String> = emptySet()): List<String> {
        val queryStems = stems(query)
        if (queryStems.isEmpty()) return emptyList()
        val matching = read.indices
            .filter { read[it] !in exclude && matches(read[it], queryStems) > 0 }
        val best = matching
            .sortedByDescending { matches(read[it], queryStems) }
            .take(TOP_PASSAGES)
        // Neighbours are the paragraphs just before and after each best match that are not best
        // matches themselves, so best [4, 5] gives {3, 6}. Out-of-range indices such as -1 are
        // dropped on the next line.
        val neighbours = ((best.flatMap { listOf(it - 1, it + 1) }).toSet() - best.toSet())
        // Best matches come first so the budget is spent on them before their neighbours.
        val ordered = (best + neighbours).filter { it in read.indices && read[it] !in exclude }
        // Selection follows priority order, and sorting restores reading order for the result.
        return within(ordered, read, PASSAGES_CHARS).sorted().map { read[it] }
    }

    /** The most relevant [limit] of the given [paragraphs], best matches first. */
    fun ranked(paragraphs: List<String>, query: String, limit: Int): List<String> {
        val queryStems = stems(query)
        if (queryStems.isEmpty() || limit <= 0) return emptyList()
        return paragraphs
            .indices
            .map { it to matches(paragraphs[it], queryStems) }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<Int, Int>> { it.second }.thenByDescending { it.first })
            .take(limit)
            .map { paragraphs[it.first] }
    }

    /**
     * Note-lines about the entity the question names, in reading order, within
     * [ENTITY_CHARS]. An entity matches when a stem of the question occurs in its name,
     * or a stem of its name occurs in the question, so "Madoka" finds "Kaname Madoka".
     */
    fun entityFacts(notes: List<ChunkNotes>, query: String): List<String> {
        val queryStems = stems(query)
        if (queryStems.isEmpty()) return emptyList()
        val queryText = normalized(query)
        val lines = notes.sortedBy { it.chunkIndex }.flatMap { partLines(it, queryStems, queryText) }
        return keepFirstAndLatest(lines, ENTITY_CHARS)
    }

    private fun partLines(note: ChunkNotes, queryStems: List<String>, queryText: String): List<String> {
        // Part numbers are 1-based, so chunk index 0 is shown as part 1.
        val part = note.chunkIndex + 1
        return note.entities
            .filter { sameEntity(it.name, queryStems, queryText) }
            .map { entity -> "часть $part: ${entity.name} — ${entity.facts}" }
    }

    /** Whether [name] names the entity the question is about. */
    private fun sameEntity(name: String, queryStems: List<String>, queryText: String): Boolean {
        val nameText = normalized(name)
        return queryStems.any(nameText::contains) ||
            stems(name).any(queryText::contains)
    }

    /** How many of the question's stems occur in a [paragraph]. */
    internal fun matches(paragraph: String, queryStems: List<String>): Int {
        val text = normalized(paragraph)
        return queryStems.count(text::contains)
    }

    /** Paragraphs, in the given order, that fit the budget; the first is always kept. */
    private fun within(ordered: List<Int>, readParagraphs: List<String>, maxChars: Int): List<Int> {
        val kept = mutableListOf<Int>()
        var used = 0
        for (index in ordered) {
            val length = readParagraphs[index].length
            // A paragraph that does not fit is skipped rather than ending the loop, so later
            // shorter ones can still fit. The first is kept even when it alone exceeds the budget.
            if (kept.isNotEmpty() && used + length > maxChars) continue
            kept += index
            used += length
        }
        return kept
    }

    /** The first lines (introduction) plus the most recent ones, within the budget. */
    private fun keepFirstAndLatest(lines: List<String>, maxChars: Int): List<String> {
        if (lines.isEmpty()) return emptyList()
        if (lines.sumOf { it.length } <= maxChars) return lines
        val keep = mutableSetOf<Int>()
        var used = 0
        for (index in lines.indices.take(KEEP_FIRST)) {
            if (used + lines[index].length > maxChars) break
            keep += index
            used += lines[index].length
        }
        for (index in lines.indices.reversed()) {
            if (index !in keep && used + lines[index].length <= maxChars) {
                keep += index
                used += lines[index].length
            }
        }
        return keep.sorted().map { lines[it] }
    }
}
