package com.elvaria.companion.quotes

import com.elvaria.companion.position.SelectionMatcher

/**
 * Парсинг и генерация файла цитат. Чистые функции — без Android, без IO: вся работа
 * с файлом идёт через строки (parse → правка → render).
 *
 * Формат:
 * - блоки разделены пустой строкой, запись — место, затем текст в «…»;
 * - заметка — отдельная последняя строка записи «Заметка: …»;
 * - всё, что не распознано как запись, — Raw и сохраняется как было.
 */
object QuoteDocuments {
    private const val BOM = '\uFEFF'
    private const val OPEN_QUOTE = '«'
    private const val CLOSE_QUOTE = '»'
    private const val NOTE_PREFIX = "Заметка:"
    private const val HEADER_PREFIX = "Цитаты"
    private const val LINE_BREAK = "\n"
    // Blank lines can contain editor whitespace, so separators are newlines with only
    // whitespace between them, not just an exact "\n\n".
    private val BLANK_LINES = Regex("\n\\s*\n")

    /** Разбирает содержимое файла. Пустой файл превращается в пустой документ. */
    fun parse(content: String): QuoteDocument {
        // The BOM is stripped before header detection because it does not count as whitespace, so
        // `trimStart` would leave it in front of "Цитаты". Line endings are normalized so that
        // `render` writes only "\n".
        val text = content.removePrefix(BOM.toString()).replace("\r\n", "\n")
        // Trailing newlines are trimmed off the last block, and whitespace-only blocks are
        // dropped, so an empty file parses to no header and no blocks.
        val rawBlocks = text.split(BLANK_LINES)
            .map { it.trimEnd('\n') }
            .filter { it.isNotBlank() }

        // Only a single-line first block counts as the header. A header candidate appearing later
        // stays a Raw block.
        val header = rawBlocks.firstOrNull()?.takeIf { isHeader(it) }
        val bodyBlocks = if (header != null) rawBlocks.drop(1) else rawBlocks

        return QuoteDocument(
            header = header,
            blocks = bodyBlocks.map(::parseBlock),
        )
    }

    /** Собирает файл обратно: блоки через пустую строку и завершающий перенос. */
    fun render(doc: QuoteDocument): String {
        val blocks = ArrayList<String>(doc.blocks.size + 1)
        doc.header?.let(blocks::add)
        doc.blocks.forEach { block ->
            blocks.add(
                when (block) {
                    is QuoteBlock.Entry -> QuoteFormat.block(block.place, block.text, block.note)
                    is QuoteBlock.Raw -> block.content
                },
            )
        }
        // An empty document renders as "" rather than "\n", so an empty file survives a round trip
        // unchanged.
        return if (blocks.isEmpty()) "" else blocks.joinToString(BLOCK_SEPARATOR) + LINE_BREAK
    }

    /**
     * Ставит [target]-записи заметку (null или пустая снимает). [occurrence] различает
     * одинаковые по месту+тексту записи порядком появления. Записи сравниваются через
     * [sameEntry]. Возвращает тот же документ, если записи нет или заметка не меняется.
     */
    fun withNote(doc: QuoteDocument, target: QuoteBlock.Entry, note: String?, occurrence: Int = 0): QuoteDocument {
        // A blank or whitespace-only note clears the note. Setting the same note again returns
        // `doc` itself.
        val clean = note?.trim()?.takeIf { it.isNotEmpty() }
        val index = indexOf(doc, target, occurrence)
        if (index < 0) return doc
        val block = doc.blocks[index]
        if (block !is QuoteBlock.Entry || block.note == clean) return doc
        val updated = doc.blocks.toMutableList().also { it[index] = block.copy(note = clean) }
        return doc.copy(blocks = updated)
    }

    /** Удаляет нужную [occurrence]-ю совпавшую запись; не найдена → без изменений. */
    fun without(doc: QuoteDocument, target: QuoteBlock.Entry, occurrence: Int = 0): QuoteDocument {
        val index = indexOf(doc, target, occurrence)
        if (index < 0) return doc
        return doc.copy(blocks = doc.blocks.filterIndexed { i, _ -> i != index })
    }

    /**
     * Снимает группу записей и возвращает документ без них вместе с их позициями и
     * содержимым (включая заметки) — для последующего [restoredAll]. Если хоть одна
     * запись из [targets] не найдена → ничего не меняем и возвращаем null.
     */
    fun withoutAll(doc: QuoteDocument, targets: List<Pair<QuoteBlock.Entry, Int>>): Removal? {
        // The sorted set merges duplicate targets into one removal and yields ascending indices.
        // `restoredAll` depends on that order.
        val indices = sortedSetOf<Int>()
        for ((target, occurrence) in targets) {
            val i = indexOf(doc, target, occurrence)
            if (i < 0) return null
            indices.add(i)
        }
        val removed = indices.map { i ->
            val entry = doc.blocks.getOrNull(i) as? QuoteBlock.Entry ?: return null
            RemovedEntry(i, entry)
        }
        // Each `RemovedEntry` keeps its index from before the removal.
        return Removal(doc.copy(blocks = doc.blocks.filterIndexed { i, _ -> i !in indices }), removed)
    }

    /**
     * Возвращает снятые записи в исходные позиции: вставляет по одной в порядке
     * возрастания индекса, ограничивая индекс текущим размером документа.
     */
    fun restoredAll(doc: QuoteDocument, removed: List<RemovedEntry>): QuoteDocument {
        val blocks = doc.blocks.toMutableList()
        // Ascending order puts each entry back at its old slot, since every earlier one is already
        // back. Example: removing 1 and 3 from [a,b,c,d,e] leaves [a,c,e]; b at 1 gives [a,b,c,e];
        // d at 3 gives [a,b,c,d,e].
        for (r in removed.sortedBy { it.blockIndex }) {
            blocks.add(r.blockIndex.coerceIn(0, blocks.size), r.entry)
        }
        return doc.copy(blocks = blocks)
    }

    /** Позиция [occurrence]-го блока, совпавшего с [target] по [sameEntry]; иначе -1. */
    fun indexOf(doc: QuoteDocument, target: QuoteBlock.Entry, occurrence: Int = 0): Int {
        var seen = 0
        doc.blocks.forEachIndexed { i, block ->
            if (block is QuoteBlock.Entry && sameEntry(block, target)) {
                // A negative occurrence is treated as 0.
                if (seen == occurrence.coerceAtLeast(0)) return i
                seen++
            }
        }
        return -1
    }

    /** Записи совпадают, если совпадают нормализованные место и текст. */
    fun sameEntry(a: QuoteBlock.Entry, b: QuoteBlock.Entry): Boolean =
        SelectionMatcher.normalizeForMatch(a.place) == SelectionMatcher.normalizeForMatch(b.place) &&
            SelectionMatcher.normalizeForMatch(a.text) == SelectionMatcher.normalizeForMatch(b.text)

    /** Вставляет запись на позицию [index], ограниченную диапазоном 0..размер документа. */
    fun inserted(doc: QuoteDocument, index: Int, entry: QuoteBlock.Entry): QuoteDocument {
        val at = index.coerceIn(0, doc.blocks.size)
        val updated = doc.blocks.toMutableList().apply { add(at, entry) }
        return doc.copy(blocks = updated)
    }

    /**
     * true, если нормализованный запрос встречается в тексте, заметке или месте записи.
     * Пустой запрос ничему не соответствует.
     */
    fun matches(entry: QuoteBlock.Entry, query: String): Boolean {
        val needle = SelectionMatcher.normalizeForMatch(query)
        // If normalization empties the query, `contains` would match every entry, so it matches
        // none.
        if (needle.isEmpty()) return false
        return contains(entry.text, needle) ||
            contains(entry.note.orEmpty(), needle) ||
            contains(entry.place, needle)
    }

    private fun contains(haystack: String, needle: String): Boolean =
        SelectionMatcher.normalizeForMatch(haystack).contains(needle)

    private fun isHeader(block: String): Boolean {
        if (block.contains('\n')) return false
        return block.trimStart().startsWith(HEADER_PREFIX)
    }

    private fun parseBlock(content: String): QuoteBlock {
        val lines = content.lines()
        val quoteStart = lines.indexOfFirst { it.trimStart().startsWith(OPEN_QUOTE) }
        // Строка заметки учитывается, только если она последняя в блоке; тогда конец
        // цитаты ищется до неё.
        val noteLine = lines.indexOfLast { it.trimStart().startsWith(NOTE_PREFIX) }
        // If the note is the last line, it is excluded from the quote-end search, so a note ending
        // in "»" is not taken as the quote's closing line.
        val bodyEnd = if (noteLine == lines.lastIndex) noteLine else lines.size
        // A quote may span several lines; it ends at the last line ending with "»".
        val quoteEnd = lines.subList(0, bodyEnd).indexOfLast { it.trimEnd().endsWith(CLOSE_QUOTE) }

        // Не распозналось как известный формат — сохраняем как было.
        if (quoteStart < 0 || quoteEnd < quoteStart) return QuoteBlock.Raw(content)

        // The place is empty when the block starts with the quote line.
        val place = lines.subList(0, quoteStart).joinToString("\n").trim()
        val text = stripQuotes(lines.subList(quoteStart, quoteEnd + 1).joinToString("\n"))
        val remainder = lines.subList(quoteEnd + 1, lines.size)
        // После цитаты допускается не больше одной строки, и это должна быть заметка;
        // иначе весь блок сохраняется как Raw.
        val note = when {
            remainder.isEmpty() -> null
            remainder.size == 1 -> {
                val line = remainder[0].trimStart()
                if (!line.startsWith(NOTE_PREFIX)) return QuoteBlock.Raw(content)
                line.removePrefix(NOTE_PREFIX).trim().takeIf { it.isNotEmpty() }
            }
            else -> return QuoteBlock.Raw(content)
        }
        return QuoteBlock.Entry(place, text, note)
    }

    /**
     * Only the first "«" and the last "»" are removed, so inner guillemets stay in the text.
     */
    private fun stripQuotes(quote: String): String {
        var text = quote
        val open = text.indexOf(OPEN_QUOTE)
        if (open >= 0) text = text.removeRange(open, open + 1)
        val close = text.lastIndexOf(CLOSE_QUOTE)
        if (close >= 0) text = text.removeRange(close, close + 1)
        return text
    }

    /** Разделитель блоков — пустая строка между ними. */
    private const val BLOCK_SEPARATOR = "\n\n"
}
