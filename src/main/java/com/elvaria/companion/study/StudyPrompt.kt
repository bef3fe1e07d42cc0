package com.elvaria.companion.study

import com.elvaria.companion.ai.ChatMessage

/**
 * Builds the study request for one fragment and parses the model's notes about it. Makes no
 * calls itself.
 */
object StudyPrompt {
    val SYSTEM: String = """
        Ты составляешь заметки к фрагменту художественной книги для помощника читателя.
        Пиши только о том, что есть в этом фрагменте. Не используй знаний о книге извне и не додумывай будущее.
        Формат ответа строго такой:
        SUMMARY:
        <пересказ фрагмента, 5–10 предложений: кто что делает, ключевые события, решения, раскрытые факты>
        ENTITIES:
        - <имя как в тексте> | <тип: персонаж/место/организация/предмет/термин> | <что о нём стало известно в этом фрагменте, 1–3 предложения>
        Перечисли всех значимых персонажей и понятия фрагмента. По-русски.
    """.trim()

    /** The request: the fragment's paragraphs as they stand in the book. */
    fun messages(chunk: Chunk): List<ChatMessage> = listOf(
        ChatMessage("system", SYSTEM),
        ChatMessage("user", "Фрагмент:\n" + chunk.paragraphs.joinToString("\n")),
    )

    private const val MAX_FALLBACK_SUMMARY = 2_000

    /**
     * Parses a response. If no summary section is found, the whole trimmed response, capped in
     * length, becomes the summary and no entities are extracted.
     */
    fun parse(chunkIndex: Int, raw: String): ChunkNotes {
        // Lines are trimmed so indented or space-padded markers and bullets still match.
        val lines = raw.lines().map { it.trim() }
        val summary = body(lines, "summary")
        if (summary.isEmpty()) {
            return ChunkNotes(chunkIndex, raw.trim().take(MAX_FALLBACK_SUMMARY), emptyList())
        }
        return ChunkNotes(chunkIndex, summary, entities(body(lines, "entities")))
    }

    private fun body(lines: List<String>, marker: String): String {
        // Only a line holding nothing but the marker opens a section, so "SUMMARY: text" on one
        // line is not found and the raw response is used instead.
        val start = lines.indexOfFirst { markerOf(it) == marker }
        if (start < 0) return ""
        val rest = lines.drop(start + 1)
        // A section ends at the next marker of either kind, or at the end of the response.
        val end = rest.indexOfFirst { markerOf(it) != null }
        return (if (end < 0) rest else rest.take(end)).joinToString("\n").trim()
    }

    /** The recognized marker a line opens a section with, lowercased: "SUMMARY:", "**ENTITIES:**"… */
    private val MARKER = Regex("""[\s*#]*(summary|entities)[\s*]*:[\s*]*""", RegexOption.IGNORE_CASE)

    private fun markerOf(line: String): String? =
        MARKER.matchEntire(line)?.groupValues?.get(1)?.lowercase()

    private fun entities(body: String): List<EntityNote> =
        body.lines().mapNotNull { entity(it.trim()) }

    /**
     * Only bulleted or numbered lines count, such as "- Анна | …" or "2) Анна | …".
     */
    private val ENTITY = Regex("""(?:[-*•]|[0-9]+[.)])\s+(.+)""")

    private fun entity(raw: String): EntityNote? {
        val m = ENTITY.matchEntire(raw) ?: return null
        // The asterisk trim turns "**Анна**" into "Анна". Extra "|" splits in the description are
        // rejoined with spaces.
        val f = m.groupValues[1].split("|").map { it.trim().trim('*').trim() }
        return when {
            // A line without a "|" is dropped, and with two fields the type stays empty.
            f.size < 2 -> null
            f.size == 2 -> EntityNote(f[0], "", f[1])
            else -> EntityNote(f[0], f[1], f.drop(2).joinToString(" "))
        }
    }
}
