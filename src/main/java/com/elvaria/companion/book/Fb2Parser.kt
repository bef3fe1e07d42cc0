/*
 * Turns raw FB2 bytes into a Book. parse builds a namespace-aware DOM, reads metadata from
 * description/title-info, and flattens the first body's nested sections into a pre-order list of
 * Section records. Each record keeps only its own paragraphs, while titlePath carries the chain of
 * non-empty ancestor titles. Every element lookup goes through children and child, which match on
 * localName, so prefixes are ignored. All text passes through norm, and empty lines are dropped.
 */
package com.elvaria.companion.book

import com.elvaria.companion.text.WHITESPACE
import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node

/** FB2 (XML) → [Book]. */
object Fb2Parser {

    private val PARA_TAGS = setOf("p", "v", "subtitle")
    private val SENTENCE_END = charArrayOf('.', '!', '?', '…', ':')

    fun parse(bytes: ByteArray): Book {
        val doc = try {
            DocumentBuilderFactory.newInstance().apply {
                // Namespace awareness is what fills in localName, which every lookup below
                // compares against.
                isNamespaceAware = true
                // Внешние сущности и DTD не подгружаем; не каждая реализация знает эти флаги
                for (feature in listOf(
                    "http://xml.org/sax/features/external-general-entities",
                    "http://xml.org/sax/features/external-parameter-entities",
                    "http://apache.org/xml/features/nonvalidating/load-external-dtd"
                )) {
                    // A parser that rejects a feature throws here; the failure is swallowed so
                    // parsing still proceeds with that feature at its default.
                    runCatching { setFeature(feature, false) }
                }
            }
                .newDocumentBuilder()
                .parse(ByteArrayInputStream(bytes))
        } catch (e: Exception) {
            // Any parser or I/O failure is rethrown as IllegalArgumentException with the original
            // as cause, so callers handle one exception type.
            throw IllegalArgumentException("Не удалось разобрать FB2: ${e.message}", e)
        }

        val root = doc.documentElement
        // Only the first body is read; any later body elements are ignored.
        val body = children(root).firstOrNull { it.localName == "body" }
            ?: throw IllegalArgumentException("Не удалось разобрать FB2: нет <body>")

        val sections = mutableListOf<Section>()
        collectSections(body, emptyList(), sections)

        val meta = metaOf(root)
        return Book(meta, sections.toList())
    }

    // Абзацы секции — только её собственные (без вложенных <section>),
    // а вложенность заголовков сохраняется в titlePath.
    private fun collectSections(parent: Element, parentPath: List<String>, out: MutableList<Section>) {
        for (el in children(parent)) {
            if (el.localName != "section") continue
            val title = titleOf(el)
            // An untitled section adds nothing to the path: inside ["Part 1"], a section titled
            // "Storm" gets ["Part 1", "Storm"], while an untitled one stays ["Part 1"].
            val path = if (title.isEmpty()) parentPath else parentPath + title
            val paras = ownParagraphs(el)
            // The parent is added before recursing, so the list is pre-order, with each section
            // ahead of its subsections.
            out.add(Section(title, path, paras))
            collectSections(el, path, out)
        }
    }

    private fun metaOf(root: Element): BookMeta {
        val description = child(root, "description")
        val titleInfo = description?.let { child(it, "title-info") }
            ?: return BookMeta("", "")

        val title = child(titleInfo, "book-title")?.let { norm(it.textContent) } ?: ""
        val author = authorOf(titleInfo)
        val annotation = annotationOf(titleInfo)
        val (series, seriesNumber) = seriesOf(titleInfo)
        return BookMeta(title, author, annotation, series, seriesNumber)
    }

    private fun authorOf(titleInfo: Element): String {
        val author = child(titleInfo, "author") ?: return ""

        // Сбор "first-name middle-name last-name" -> нормализация -> пропуск пустых
        val nameParts = listOf("first-name", "middle-name", "last-name")
            .mapNotNull { tag -> child(author, tag)?.let { norm(it.textContent) } }
            .filter { it.isNotEmpty() }

        if (nameParts.isNotEmpty()) {
            return nameParts.joinToString(" ")
        }

        // The nickname is used only when every name part is missing or blank.
        return child(author, "nickname")?.let { norm(it.textContent) } ?: ""
    }

    private fun titleOf(section: Element): String =
        child(section, "title")?.let { joinLines(it) } ?: ""

    // Строки заголовка склеиваются через ". ", если предыдущая не кончается знаком конца фразы
    private fun joinLines(title: Element): String {
        val paras = children(title)
            .filter { it.localName in PARA_TAGS }
            .map { norm(it.textContent) }
            .filter { it.isNotEmpty() }

        var acc = ""
        for (para in paras) {
            acc = when {
                acc.isEmpty() -> para
                // Example: lines "Chapter One" and "The Storm" give "Chapter One. The Storm", but
                // "Wait!" and "Go" give "Wait! Go".
                acc.last() in SENTENCE_END -> "$acc $para"
                else -> "$acc. $para"
            }
        }
        if (acc.isNotEmpty()) return acc

        // When the title has no p, v or subtitle children, its whole text content is used instead.
        return norm(title.textContent)
    }

    private fun ownParagraphs(section: Element): List<String> {
        val out = mutableListOf<String>()
        fun walk(el: Element) {
            for (child in children(el)) {
                when {
                    // The title is skipped so heading text doesn't repeat as a paragraph, and
                    // nested sections supply their own paragraphs.
                    child.localName == "section" || child.localName == "title" -> continue
                    child.localName in PARA_TAGS -> {
                        val t = norm(child.textContent)
                        if (t.isNotEmpty()) out.add(t)
                    }
                    else -> walk(child)
                }
            }
        }
        walk(section)
        return out.toList()
    }

    /**
     * Collapses each run of WHITESPACE matches to a single space after trimming.
     */
    private fun norm(s: String): String = s.trim().split(WHITESPACE).joinToString(" ")

    private fun annotationOf(titleInfo: Element): String {
        val ann = child(titleInfo, "annotation") ?: return ""

        val paras = children(ann)
            .filter { it.localName in PARA_TAGS }
            .map { norm(it.textContent) }
            .filter { it.isNotEmpty() }

        val joined = if (paras.isNotEmpty()) {
            paras.joinToString("\n")
        } else {
            norm(ann.textContent)
        }

        if (joined.isEmpty()) return ""
        // Annotations are capped at 1500 characters, cut back to the last space or newline.
        return truncateToWordBoundary(joined, 1500)
    }

    private fun seriesOf(titleInfo: Element): Pair<String, Int?> {
        val sequences = children(titleInfo).filter { it.localName == "sequence" }
        if (sequences.isEmpty()) return Pair("", null)

        // A sequence with a parseable number wins over earlier unnumbered ones; otherwise the
        // first sequence is used.
        val withNumber = sequences.firstOrNull { it.getAttribute("number").trim().toDoubleOrNull() != null }
        val seq = withNumber ?: sequences.first()

        val name = norm(seq.getAttribute("name") ?: "")
        // A fractional number is truncated: "2.7" gives 2.
        val number = seq.getAttribute("number")?.trim()?.toDoubleOrNull()?.toInt()

        return Pair(name, number)
    }

    private fun truncateToWordBoundary(s: String, max: Int): String {
        if (s.length <= max) return s
        val cut = s.take(max)
        val lastSpace = cut.lastIndexOfAny(charArrayOf(' ', '\n'))
        // If there is no space or newline after index 0, the text is hard-cut at max characters.
        return if (lastSpace > 0) cut.take(lastSpace) else cut
    }

    /**
     * Дочерний элемент по **имени без учёта пространства имён** (localName) — так
     * распознаются и "p", и "FictionBook:p".
     */
    private fun child(el: Element, name: String): Element? =
        children(el).firstOrNull { it.localName == name }

    /**
     * Only element nodes are kept; text, comment and other node types are dropped.
     */
    private fun children(el: Element): List<Element> =
        (0 until el.childNodes.length)
            .map { el.childNodes.item(it) }
            .filter { it.nodeType == Node.ELEMENT_NODE }
            .map { it as Element }
}
