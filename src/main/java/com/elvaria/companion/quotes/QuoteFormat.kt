package com.elvaria.companion.quotes

import com.elvaria.companion.book.Book
import com.elvaria.companion.book.TextPoint
import com.elvaria.companion.position.SelectionMatcher

/**
 * Формат файлов цитат: имя файла, заголовок, блоки цитат и кодировка.
 */
object QuoteFormat {

    /** Расширение файла цитат. */
    private const val TXT_SUFFIX = ".txt"

    /** Имя и заголовок для книги без названия. */
    private const val QUOTES_PREFIX = "Цитаты"

    /** Заголовок файла: «Цитаты из «Книга»». */
    private const val QUOTE_TITLE_PREFIX = "$QUOTES_PREFIX из «"
    private const val CLOSE_QUOTE = '»'

    private const val QUOTES_ONE = "цитата"
    private const val QUOTES_FEW = "цитаты"
    private const val QUOTES_MANY = "цитат"
    private val PLURAL_TEENS = 11..14
    private val PLURAL_FEW_LAST_DIGITS = 2..4

    /**
     * Имя файла цитат для книги с таким заголовком. Символы, недопустимые
     * в имени файла, заменяются на '_'.
     */
    fun fileName(bookTitle: String): String {
        val clean = bookTitle.trim()
        if (clean.isEmpty()) return "$QUOTES_PREFIX$TXT_SUFFIX"

        val safe = clean.map { ch -> if (ch in FORBIDDEN_IN_NAME) '_' else ch }
            .joinToString("").trim()
        if (safe.isEmpty()) return "$QUOTES_PREFIX$TXT_SUFFIX"
        // Same shape as the header, so titleFromFileName can read the title back and isQuoteFile
        // recognises the file.
        return "$QUOTE_TITLE_PREFIX$safe$CLOSE_QUOTE$TXT_SUFFIX"
    }

    /** Заголовок файла цитат для книги с таким названием. */
    fun header(bookTitle: String): String {
        val clean = bookTitle.trim()
        if (clean.isEmpty()) return QUOTES_PREFIX
        return "$QUOTE_TITLE_PREFIX$clean$CLOSE_QUOTE"
    }

    /** Похоже ли имя файла на наш файл цитат. */
    fun isQuoteFile(name: String): Boolean = titleFromFileName(name) != null

    /**
     * Название книги файла — из заголовка, а если он не распознан, из имени файла.
     */
    fun titleOf(header: String?, fileName: String): String =
        titleFromHeader(header) ?: titleFromFileName(fileName) ?: ""

    /** Число цитат с правильной формой слова по-русски. */
    fun quotesCount(count: Int): String {
        val n = kotlin.math.abs(count)
        val word = when {
            // Teens are checked before the last digit: 11, 12 and 112 take "цитат"; then 21 gives
            // "цитата", 23 "цитаты", 25 "цитат".
            n % 100 in PLURAL_TEENS -> QUOTES_MANY
            n % 10 == 1 -> QUOTES_ONE
            n % 10 in PLURAL_FEW_LAST_DIGITS -> QUOTES_FEW
            else -> QUOTES_MANY
        }
        return "$n $word"
    }

    /**
     * Текст одной цитаты для отправки: цитата, название книги и заметка.
     */
    fun shareText(entry: QuoteBlock.Entry, bookTitle: String): String {
        val lines = mutableListOf<String>()
        lines += quoteLine(entry.text)
        val bookLabel = bookTitle.trim()
        if (bookLabel.isNotEmpty()) lines += "$DASH $bookLabel"
        val noteText = entry.note?.trim().orEmpty()
        if (noteText.isNotEmpty()) lines += "$NOTE_PREFIX $noteText"
        return lines.joinToString("\n")
    }

    /**
     * Текст набора цитат для отправки: блоки через пустую строку, название книги в конце.
     */
    fun shareTextMany(entries: List<QuoteBlock.Entry>, bookTitle: String): String {
        if (entries.isEmpty()) return ""
        // A single entry keeps the shareText layout, with the book line right under the quote.
        if (entries.size == 1) return shareText(entries[0], bookTitle)
        val blocks = entries.map { entry ->
            val lines = mutableListOf<String>()
            lines += quoteLine(entry.text)
            val noteText = entry.note?.trim().orEmpty()
            if (noteText.isNotEmpty()) lines += "$NOTE_PREFIX $noteText"
            lines.joinToString("\n")
        }
        val bookLabel = bookTitle.trim()
        val body = blocks.joinToString("\n\n")
        // The book title appears once, after the last block, separated by one newline.
        return if (bookLabel.isNotEmpty()) "$body\n$DASH $bookLabel" else body
    }

    /**
     * Место цитаты в книге: путь глав без пустых и повторяющихся подряд
     * заголовков; если пути нет — название книги.
     */
    fun place(book: Book, point: TextPoint): String {
        // A section index outside the list gives an empty path, so the result falls back to the
        // book title.
        val path = book.sections.getOrNull(point.section)?.titlePath.orEmpty()
        val steps = buildList {
            for (step in path) {
                val clean = step.trim()
                if (clean.isEmpty()) continue
                // Only adjacent repeats are dropped: ["Часть 1", "Часть 1", "Глава 2"] gives
                // "Часть 1 → Глава 2".
                if (isNotEmpty() && last() == clean) continue
                add(clean)
            }
        }
        return if (steps.isNotEmpty()) steps.joinToString(" → ") else book.meta.title.trim()
    }

    /**
     * Убирает пустые строки внутри цитаты и оборачивает её ёлочками, если их ещё нет.
     */
    fun quoteLine(text: String): String {
        // Повторяем замену, пока она что-то меняет.
        var collapsed = text.trim()
        while (true) {
            // Blank lines separate blocks in the file. A blank line left inside a quote would
            // split its block, and isDuplicate would miss it. Each change shortens the text, so
            // the loop ends.
            val next = collapsed.replace(BLANK_LINE, "\n")
            if (next == collapsed) break
            collapsed = next
        }
        // Wrapping is skipped only when the text both starts and ends with a guillemet.
        if (collapsed.startsWith("«") && collapsed.endsWith("»")) return collapsed
        return "«$collapsed»"
    }

    /**
     * Блок цитаты: место, текст и заметка в одну строку.
     */
    fun block(place: String, text: String, note: String?): String {
        val lines = mutableListOf<String>()
        if (place.isNotEmpty()) lines += place
        lines += quoteLine(text)
        if (note != null) {
            // The note is flattened to one line, so it cannot add a blank line that would split
            // the block.
            val clean = note.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ').trim()
            if (clean.isNotEmpty()) lines += "Заметка: $clean"
        }
        return lines.joinToString("\n")
    }

    /** Дописывает блок к содержимому файла; пустой файл начинается с заголовка. */
    fun append(existing: String?, bookTitle: String, block: String): String {
        // A new file is the header, a blank line, the block and a final newline.
        if (existing.isNullOrEmpty()) return header(bookTitle) + "\n\n" + block + "\n"
        // Trailing line breaks are trimmed, so exactly one blank line separates blocks however the
        // file ended.
        return existing.trimEnd('\r', '\n') + "\n\n" + block + "\n"
    }

    /**
     * Есть ли в файле блок с той же цитатой (без учёта ёлочек, после нормализации).
     */
    fun isDuplicate(existing: String?, text: String): Boolean {
        if (existing.isNullOrEmpty()) return false
        val wanted = SelectionMatcher.normalizeForMatch(
            text.replace("«", "").replace("»", "")
        )
        if (wanted.isEmpty()) return false
        // The header block has no line starting with '«', so open is -1 and it is skipped.
        for (block in existing.split(BLANK_LINE)) {
            // Цитата — от строки, начинающейся с '«', до строки, кончающейся на '»'.
            val lines = block.lines()
            val open = lines.indexOfFirst { it.trimStart().startsWith("«") }
            // A note line ending in "»" is not the quote's closing line.
            val close = lines.indexOfLast { it.trimEnd().endsWith("»") && !it.trimStart().startsWith(NOTE_PREFIX) }
            if (open < 0 || close < open) continue
            val quoted = lines.subList(open, close + 1).joinToString("\n")
                .replace("«", "").replace("»", "")
            if (SelectionMatcher.normalizeForMatch(quoted) == wanted) return true
        }
        return false
    }

    private const val DASH = "—"
    private const val NOTE_PREFIX = "Заметка:"

    // Символы, недопустимые в имени файла.
    private val FORBIDDEN_IN_NAME = charArrayOf('\\', '/', ':', '*', '?', '"', '<', '>', '|')

    private fun titleFromFileName(name: String): String? {
        if (!name.endsWith(TXT_SUFFIX)) return null
        val stem = name.removeSuffix(TXT_SUFFIX)
        // «Цитаты.txt» — файл книги без названия.
        if (stem == QUOTES_PREFIX) return ""
        return titleAfterPrefix(stem, QUOTE_TITLE_PREFIX)
    }

    private fun titleFromHeader(header: String?): String? {
        if (header == null) return null
        return titleAfterPrefix(header.trim(), QUOTE_TITLE_PREFIX)
    }

    /**
     * Часть после префикса до закрывающей ёлочки; пустое название — null.
     */
    private fun titleAfterPrefix(text: String, prefix: String): String? {
        // The bare "Цитаты" header of an untitled book returns null here, so titleOf falls back to
        // the file name.
        if (!text.startsWith(prefix) || !text.endsWith(CLOSE_QUOTE)) return null
        // "Цитаты из «Мы»" gives "Мы": the text after the prefix, without the final '»'.
        val title = text.substring(prefix.length, text.length - 1).trim()
        return if (title.isNotEmpty()) title else null
    }

    private val BLANK_LINE = Regex("\n\\s*\n")

    /** Маркер BOM для UTF-8. */
    private val UTF8_BOM = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())

    /** Байты файла: UTF-8 с BOM. */
    fun encode(text: String): ByteArray =
        UTF8_BOM + text.toByteArray(Charsets.UTF_8)

    /** Текст из байтов файла; BOM, если он есть, снимаем. */
    fun decode(bytes: ByteArray): String {
        // The size check comes before indexing bytes 0..2, so inputs shorter than three bytes are
        // left whole.
        val data = if (bytes.size >= UTF8_BOM.size &&
            bytes[0] == UTF8_BOM[0] &&
            bytes[1] == UTF8_BOM[1] &&
            bytes[2] == UTF8_BOM[2]
        ) {
            bytes.copyOfRange(UTF8_BOM.size, bytes.size)
        } else {
            bytes
        }
        return String(data, Charsets.UTF_8)
    }
}
