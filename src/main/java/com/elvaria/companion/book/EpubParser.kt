/*
 * Turns the bytes of an EPUB archive into a Book. It unzips every entry into a map from path to
 * bytes, finds the OPF package through container.xml, and reads its manifest, spine and metadata.
 * It also reads a table of contents, trying the EPUB3 nav document first and the EPUB2 NCX second.
 * Each spine document is reduced by regex passes to plain paragraphs and paired with a heading
 * breadcrumb from the TOC, or with its first h1–h6. XML files go through a namespace-aware DOM
 * parser, while XHTML is handled as text. Every path is normalized by resolveHref so that TOC,
 * manifest and zip keys compare equal.
 */
package com.elvaria.companion.book

import com.elvaria.companion.text.WHITESPACE
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Разобрать EPUB: название, автор, аннотация, серия и главы.
 * Parse an EPUB: title, author, description, series and chapters.
 */
object EpubParser {

    /**
     * Matches everything from a '<' to the next '>', so once block tags have been turned into
     * newlines it deletes all remaining markup.
     */
    private val TAG_RE = Regex("""<[^>]*>""")
    /**
     * Group 1 is "/" for a closing tag, group 2 is the tag name and group 3 is the raw attribute
     * text; parseNavToc walks the nav region with it one tag at a time.
     */
    private val NAMED_TAG_RE = Regex("""<(/?)([a-z][a-z0-9:-]*)([^>]*)>""", RegexOption.IGNORE_CASE)
    /**
     * The value is in group 2 when double-quoted, group 3 when single-quoted and group 4 when
     * bare, and attr returns whichever of them matched.
     */
    private val ATTR_RE = Regex("""([a-zA-Z_:][-a-zA-Z0-9_:.]*)\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s"'>]+))""")
    /**
     * Group 1 holds the attributes of the nav opening tag, which isTocNav checks.
     */
    private val NAV_OPEN_RE = Regex("""<nav\b([^>]*)>""", RegexOption.IGNORE_CASE)
    /**
     * The lazy body plus the backreference remove each head, script or style element together with
     * its content, and DOT_MATCHES_ALL lets a match span lines.
     */
    private val HEAD_SCRIPT_STYLE_RE =
        Regex("""<(head|script|style)\b[^>]*>.*?</\1\s*>""",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    /**
     * Opening or closing block tags and br become newlines, so each block ends up on its own line
     * and later becomes its own paragraph: "<p>A</p><p>B</p>" gives "\nA\n\nB\n" and then ["A",
     * "B"].
     */
    private val BLOCK_RE = Regex("""<(?:/?(?:p|div|h[1-6]|li|blockquote|section|article|aside|header|footer|tr|dt|dd|pre|title)\b[^>]*|br\b[^>]*)>""", RegexOption.IGNORE_CASE)
    /**
     * The backreference ties the closing tag to the same level, and group 2 is the inner HTML used
     * as heading text.
     */
    private val H_RE = Regex("""<(h[1-6])\b[^>]*>(.*?)</\1\s*>""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    /**
     * Needs the trailing semicolon; the body is a decimal code, a hex code or a name.
     */
    private val ENTITY_RE = Regex("""&(#[xX][0-9a-fA-F]+|#[0-9]+|[a-zA-Z][a-zA-Z0-9]*);""")

    /**
     * Only these names are decoded, and the lookup is case-sensitive; decodeEntities leaves every
     * other named entity unchanged.
     */
    private val NAMED_ENTITIES = mapOf(
        "nbsp" to "\u00A0", "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"",
        "apos" to "'", "mdash" to "—", "ndash" to "–",
        "hellip" to "…", "laquo" to "«", "raquo" to "»",
        "lsquo" to "‘", "rsquo" to "’", "ldquo" to "“",
        "rdquo" to "”"
    )

    /**
     * href stays relative to the OPF directory until resolveHref is applied; properties holds
     * whitespace-separated tokens such as "nav".
     */
    private class ManifestItem(val href: String, val mediaType: String, val properties: String)

    fun parse(bytes: ByteArray): Book {
        val files = readZip(bytes)

        val container = files["META-INF/container.xml"]
            ?: throw IllegalArgumentException("Не удалось разобрать EPUB: нет container.xml")
        val opfPath = rootfilePath(container)
            ?: throw IllegalArgumentException("Не удалось разобрать EPUB: нет container.xml")
        val opfBytes = files[opfPath]
            ?: throw IllegalArgumentException("Не удалось разобрать EPUB: нет $opfPath")
        val opf = parseXml(opfBytes)
        // Gives "" when the OPF sits at the archive root, and "OEBPS" for "OEBPS/content.opf".
        val opfDir = opfPath.substringBeforeLast('/', "")

        val manifest = manifestOf(opf)
        val spine = spineOf(opf)
        val metadata = metaOf(children(opf).firstOrNull { it.localName == "metadata" })
        // Keys are normalized archive paths, the same form resolveHref produces for the spine
        // hrefs below, so toc[href] can find them.
        val toc = tocOf(opf, opfDir, manifest, files)

        val sections = ArrayList<Section>()
        for (idref in spine) {
            // A spine entry is skipped silently if its id is not in the manifest, its file is
            // missing or it yields no text; an error is thrown only when no section is left.
            val item = manifest[idref] ?: continue
            val href = resolveHref(opfDir, item.href)
            val data = files[href] ?: continue
            // Always decoded as UTF-8, whatever encoding the file declares.
            val html = data.toString(Charsets.UTF_8)

            val paragraphs = extractParagraphs(html)
            if (paragraphs.isEmpty()) continue

            val chapter = toc[href]
            // The heading is the TOC leaf if there is one, otherwise the first h1–h6, otherwise
            // "". With TOC ["Part I", "Ch 1"] the heading is "Ch 1" and the breadcrumb is the full
            // chain.
            val heading = chapter?.lastOrNull() ?: (firstHeading(html) ?: "")
            val breadcrumb = chapter ?: if (heading.isNotEmpty()) listOf(heading) else emptyList()
            sections.add(Section(heading, breadcrumb, paragraphs))
        }

        if (sections.isEmpty()) throw IllegalArgumentException("Не удалось разобрать EPUB: нет текста")
        return Book(metadata, sections.toList())
    }

    // ─── ZIP ────────────────────────────────────────────────────────────────────

    private fun readZip(bytes: ByteArray): Map<String, ByteArray> {
        // A later entry with the same name overwrites an earlier one; directory entries are never
        // stored.
        val map = LinkedHashMap<String, ByteArray>()
        try {
            ZipInputStream(ByteArrayInputStream(bytes)).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    if (!entry.isDirectory) {
                        map[entry.name] = zis.readBytes()
                    }
                    entry = zis.nextEntry
                }
            }
        } catch (e: Exception) {
            // Any failure while reading the archive is rethrown as IllegalArgumentException with
            // the cause attached.
            throw IllegalArgumentException("Не удалось разобрать EPUB: ${e.message}", e)
        }
        return map
    }

    /** Запретить внешние сущности и DTD; флаги, которые парсер не поддерживает, пропускаются. */
    private fun DocumentBuilderFactory.disableExternalEntities() {
        for (feature in listOf(
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities",
            "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        )) {
            try {
                // A parser that rejects one of these flags throws; that is ignored, so parsing
                // still goes ahead with whatever flags were accepted.
                setFeature(feature, false)
            } catch (_: Exception) {
            }
        }
    }

    private fun parseXml(bytes: ByteArray): Element {
        return try {
            val factory = DocumentBuilderFactory.newInstance().apply {
                // Namespace awareness is needed because every lookup in this object matches on
                // localName, which DOM leaves null on nodes built without namespaces.
                isNamespaceAware = true
                disableExternalEntities()
            }
            val document = factory.newDocumentBuilder().parse(ByteArrayInputStream(bytes))
            document.documentElement
        } catch (e: Exception) {
            throw IllegalArgumentException("Не удалось разобрать EPUB: ${e.message}", e)
        }
    }

    // ─── OPF ────────────────────────────────────────────────────────────────────

    private fun rootfilePath(containerBytes: ByteArray): String? {
        val root = parseXml(containerBytes)
        // Uses the first rootfile found at any depth; getAttribute returns "" for a missing
        // attribute, and takeIf turns that into null.
        return descendants(root, "rootfile").firstOrNull()?.getAttribute("full-path")
            ?.takeIf { it.isNotEmpty() }
    }

    private fun manifestOf(opf: Element): Map<String, ManifestItem> {
        // Looks only at direct children of the package root. Items without an id are skipped, and
        // with duplicate ids the last one wins.
        val manifest = children(opf).firstOrNull { it.localName == "manifest" } ?: return emptyMap()
        val map = LinkedHashMap<String, ManifestItem>()
        for (item in children(manifest).filter { it.localName == "item" }) {
            val key = item.getAttribute("id")
            if (key.isEmpty()) continue
            map[key] = ManifestItem(
                href = item.getAttribute("href"),
                mediaType = item.getAttribute("media-type"),
                properties = item.getAttribute("properties")
            )
        }
        return map
    }

    private fun spineOf(opf: Element): List<String> {
        val spine = children(opf).firstOrNull { it.localName == "spine" } ?: return emptyList()
        // Keeps spine order and drops itemrefs marked linear="no".
        return children(spine)
            .filter { it.localName == "itemref" }
            .filter { !it.getAttribute("linear").equals("no", ignoreCase = true) }
            .map { it.getAttribute("idref") }
            .filter { it.isNotEmpty() }
    }

    private fun metaOf(metadataEl: Element?): BookMeta {
        if (metadataEl == null) return BookMeta("", "")
        val title = descendants(metadataEl, "title").firstOrNull()?.textContent
            ?.let { norm(it) } ?: ""
        val author = descendants(metadataEl, "creator").firstOrNull()?.textContent
            ?.let { norm(it) } ?: ""
        // Escaped markup in the description is stripped and entities decoded, then the text is
        // capped at 1500 characters on a word boundary.
        val description = descendants(metadataEl, "description").firstOrNull()?.textContent
            ?.let { text -> norm(decodeEntities(TAG_RE.replace(text, ""))).let { truncateToWordBoundary(it, 1500) } }
            ?: ""
        val (series, seriesIndex) = seriesOf(metadataEl)
        return BookMeta(title, author, description, series, seriesIndex)
    }

    private fun seriesOf(metadataEl: Element): Pair<String, Int?> {
        // EPUB2: <meta name="calibre:series" content="Имя"/> + calibre:series_index
        val metas = children(metadataEl).filter { it.localName == "meta" }
        // Calibre-style meta tags take priority; the EPUB3 collection is read only when no calibre
        // series name is present.
        val calibreSeries = metas.firstOrNull { it.getAttribute("name") == "calibre:series" }
            ?.getAttribute("content")?.let { norm(it) } ?: ""
        if (calibreSeries.isNotEmpty()) {
            val index = parseSeriesNumber(
                metas.firstOrNull { it.getAttribute("name") == "calibre:series_index" }
                    ?.getAttribute("content")
            )
            return calibreSeries to index
        }

        // EPUB3: <meta property="belongs-to-collection">…</meta>
        // + <meta refines="#…" property="group-position">N</meta>
        val collection = metas.firstOrNull { it.getAttribute("property") == "belongs-to-collection" }
        if (collection != null) {
            val name = norm(collection.textContent)
            // A collection with an empty name yields no series at all.
            if (name.isEmpty()) return "" to null
            // When the collection has no id, only a meta with refines="#" can match as its
            // position.
            val collectionKey = collection.getAttribute("id")
            val posEl = metas.firstOrNull {
                it.getAttribute("property") == "group-position" &&
                    it.getAttribute("refines") == "#$collectionKey"
            }
            return name to parseSeriesNumber(posEl?.let { norm(it.textContent) })
        }
        return "" to null
    }

    private fun parseSeriesNumber(raw: String?): Int? {
        // "3" gives 3, "2,5" gives 2.5 and then 2 (toInt truncates), "1.0" gives 1, and anything
        // non-numeric gives null.
        val s = raw?.trim() ?: ""
        if (s.isEmpty()) return null
        s.toIntOrNull()?.let { return it }
        val d = s.replace(',', '.').toDoubleOrNull()
        return d?.toInt()
    }

    // ─── TOC (оглавление / цепочка заголовков) ──────────────────────────────────

    /**
     * Карта: путь файла главы → цепочка заголовков из оглавления. Источник — TOC (EPUB3 nav или EPUB2 NCX).
     * Map from chapter file path to its TOC heading breadcrumb.
     */
    private fun tocOf(
        opf: Element,
        opfDir: String,
        manifest: Map<String, ManifestItem>,
        entries: Map<String, ByteArray>
    ): Map<String, List<String>> {
        // EPUB3: элемент manifest с properties="nav".
        val navItem = manifest.values.firstOrNull { item ->
            WHITESPACE.split(item.properties).any { it.equals("nav", ignoreCase = true) }
        }
        // The nav document is used only if its file exists and yields at least one entry;
        // otherwise control falls through to the NCX.
        if (navItem != null) {
            val path = resolveHref(opfDir, navItem.href)
            val data = entries[path]
            if (data != null) {
                val navHtml = data.toString(Charsets.UTF_8)
                val navToc = parseNavToc(navHtml)
                if (navToc.isNotEmpty()) {
                    // Links in the nav are relative to the nav file's own directory, so that
                    // directory is tried before the OPF directory.
                    val dir = path.substringBeforeLast('/', "")
                    return buildTocMap(navToc) { resolveTocHref(it, dir, opfDir, entries) }
                }
            }
        }
        // EPUB2: NCX из manifest или по ссылке из <spine>.
        val ncxItem = manifest.values.firstOrNull {
            it.mediaType.equals("application/x-dtbncx+xml", ignoreCase = true)
        }
        // The NCX comes from its media type in the manifest, or else from the spine's toc
        // attribute.
        val ncxPath = ncxItem?.let { resolveHref(opfDir, it.href) } ?: spineTocPath(opf, manifest, opfDir)
        if (ncxPath != null) {
            val data = entries[ncxPath]
            if (data != null) {
                val ncxToc = parseNcxToc(data)
                if (ncxToc.isNotEmpty()) {
                    val dir = ncxPath.substringBeforeLast('/', "")
                    return buildTocMap(ncxToc) { resolveTocHref(it, dir, opfDir, entries) }
                }
            }
        }
        return emptyMap()
    }

    private fun spineTocPath(opf: Element, manifest: Map<String, ManifestItem>, opfDir: String): String? {
        val spine = children(opf).firstOrNull { it.localName == "spine" } ?: return null
        // The spine's toc attribute names a manifest id, not a path.
        val manifestKey = spine.getAttribute("toc").takeIf { it.isNotEmpty() } ?: return null
        return manifest[manifestKey]?.let { resolveHref(opfDir, it.href) }
    }

    /** Парсинг оглавления EPUB3 из <nav> → (depth, href, text). */
    private fun parseNavToc(navHtml: String): List<Triple<Int, String, String>> {
        // Skips other nav elements (for example landmarks) and takes the first one whose epub:type
        // or role marks it as the TOC.
        val openMatch = NAV_OPEN_RE.findAll(navHtml).firstOrNull { isTocNav(it.groupValues[1]) }
            ?: return emptyList()
        val start = openMatch.range.last + 1
        val endCandidate = navHtml.indexOf("</nav>", startIndex = start, ignoreCase = true)
        // If no closing tag follows, the region runs to the end of the document.
        val end = if (endCandidate < 0) navHtml.length else endCandidate
        val region = navHtml.substring(start, end)

        val out = ArrayList<Triple<Int, String, String>>()
        // Counts open ol/ul lists, so links in the top-level list get depth 1, matching the depth
        // 1 that the NCX path starts from.
        var depth = 0
        var tag = NAMED_TAG_RE.find(region)
        while (tag != null) {
            val closing = tag.groupValues[1] == "/"
            val name = tag.groupValues[2].lowercase()
            val attrs = tag.groupValues[3]
            when {
                name == "ol" || name == "ul" -> {
                    // coerceAtLeast keeps stray closing tags from driving the depth below zero.
                    if (closing) depth = (depth - 1).coerceAtLeast(0) else depth += 1
                    tag = tag.next()
                }
                name == "a" && !closing -> {
                    val closeIdx = region.indexOf("</a>", startIndex = tag.range.last + 1, ignoreCase = true)
                    val innerHtml = if (closeIdx < 0) "" else region.substring(tag.range.last + 1, closeIdx)
                    val href = attr(attrs, "href").orEmpty()
                    val text = norm(decodeEntities(TAG_RE.replace(innerHtml, "")))
                    if (href.isNotEmpty() && text.isNotEmpty()) {
                        out.add(Triple(depth, href, text))
                    }
                    // Scanning resumes after "</a>" (4 characters), so tags inside the link text
                    // never change the depth.
                    tag = if (closeIdx < 0) tag.next() else NAMED_TAG_RE.find(region, closeIdx + 4)
                }
                else -> tag = tag.next()
            }
        }
        return out
    }

    private fun isTocNav(attrs: String): Boolean {
        // attr compares names case-insensitively, so "EPUB:TYPE" also matches; the value may hold
        // several tokens.
        val type = attr(attrs, "epub:type")
        if (type != null) {
            for (token in WHITESPACE.split(type)) {
                if (token.equals("toc", ignoreCase = true)) return true
            }
        }
        val role = attr(attrs, "role")
        return role != null && role.equals("doc-toc", ignoreCase = true)
    }

    /** Парсинг EPUB2 NCX <navMap> → (depth, href, text). */
    private fun parseNcxToc(ncxBytes: ByteArray): List<Triple<Int, String, String>> {
        // Unlike parseXml, any failure here yields an empty list, so a broken NCX only means there
        // is no TOC.
        return try {
            val factory = DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = true
                disableExternalEntities()
            }
            val root = factory.newDocumentBuilder().parse(ByteArrayInputStream(ncxBytes)).documentElement
            val navMap = descendants(root, "navMap").firstOrNull() ?: return emptyList()
            val out = ArrayList<Triple<Int, String, String>>()
            collectNavPoints(navMap, 1, out)
            out
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun collectNavPoints(parent: Element, depth: Int, out: MutableList<Triple<Int, String, String>>) {
        // Walks depth-first in document order; a navPoint without a label or src adds no entry,
        // but its nested navPoints are still collected at depth + 1.
        for (navPoint in children(parent).filter { it.localName == "navPoint" }) {
            val navLabel = children(navPoint).firstOrNull { it.localName == "navLabel" }
            val text = navLabel?.let { lbl -> children(lbl).firstOrNull { it.localName == "text" } }
                ?.textContent?.let { norm(it) } ?: ""
            val content = children(navPoint).firstOrNull { it.localName == "content" }
            val href = content?.getAttribute("src") ?: ""
            if (href.isNotEmpty() && text.isNotEmpty()) {
                out.add(Triple(depth, href, text))
            }
            collectNavPoints(navPoint, depth + 1, out)
        }
    }

    /**
     * Превратить плоский список записей оглавления (depth, href, text) в карту путь файла → цепочка
     * заголовков от корня до листа файла. Берём первое вхождение каждого файла.
     */
    private fun buildTocMap(items: List<Triple<Int, String, String>>, resolve: (String) -> String): Map<String, List<String>> {
        // For the entries (1, a, "Part I"), (2, b, "Ch 1"), (2, c, "Ch 2"), "Ch 1" is popped
        // before "Ch 2" is added, so c maps to ["Part I", "Ch 2"].
        val map = LinkedHashMap<String, List<String>>()
        val stack = ArrayList<Pair<Int, String>>() // (depth, text)
        for ((depth, href, text) in items) {
            // Pops entries at the same depth or deeper, leaving only the ancestors of the current
            // entry.
            while (stack.isNotEmpty() && stack.last().first >= depth) stack.removeAt(stack.lastIndex)
            val path = resolve(href)
            // The first entry for a file wins. Fragments are already stripped, so several anchors
            // into one file give a single entry, and empty paths are ignored.
            if (path.isNotEmpty() && !map.containsKey(path)) {
                map[path] = stack.map { it.second } + text
            }
            // The entry is pushed even when its path was not stored, so it can still act as an
            // ancestor for later entries.
            stack.add(depth to text)
        }
        return map
    }

    /** Разрешить href из оглавления относительно директории оглавления, затем относительно OPF dir. */
    private fun resolveTocHref(href: String, tocDir: String, opfDir: String, entries: Map<String, ByteArray>): String {
        val first = resolveHref(tocDir, href)
        if (entries.containsKey(first)) return first
        val second = resolveHref(opfDir, href)
        if (entries.containsKey(second)) return second
        // Returns the TOC-relative path when neither candidate exists, so a later lookup simply
        // misses.
        return first // вернёт несуществующий путь
    }

    /** Привести относительный href к пути внутри ZIP, убрав fragment и декодировав сегменты процентов. */
    private fun resolveHref(baseDir: String, href: String): String {
        // Drops the fragment, so "ch1.xhtml#s2" resolves to the file itself; an empty result means
        // the link points within the same document.
        val raw = href.substringBefore('#').trim()
        val decoded = percentDecode(raw)
        val full = when {
            decoded.isEmpty() -> return ""
            // A leading slash means the path starts at the archive root, not at baseDir.
            decoded.startsWith("/") -> decoded.drop(1)
            baseDir.isNotEmpty() -> "$baseDir/$decoded"
            else -> decoded
        }
        return normalizePath(full)
    }

    private fun normalizePath(path: String): String {
        val parts = ArrayList<String>()
        // "OEBPS/text/../img/a.png" becomes "OEBPS/img/a.png"; empty and "." segments vanish, and
        // ".." at the root is dropped.
        for (part in path.split(*charArrayOf('/'))) {
            when (part) {
                "", "." -> {}
                ".." -> if (parts.isNotEmpty()) parts.removeAt(parts.lastIndex)
                else -> parts.add(part)
            }
        }
        return parts.joinToString("/")
    }

    private fun percentDecode(s: String): String {
        if ('%' !in s) return s
        val out = StringBuilder(s.length)
        // Consecutive %XX bytes are collected here and decoded together, so a multi-byte UTF-8
        // character written as several escapes comes out as one character.
        val buf = ByteArrayOutputStream()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (c == '%' && i + 2 < s.length + 0 && i + 3 <= s.length) {
                val hex = s.substring(i + 1, i + 3)
                // A '%' not followed by two hex digits is copied as a literal character.
                val byte = hex.toIntOrNull(16)
                if (byte != null) {
                    buf.write(byte)
                    i += 3
                    continue
                }
            }
            flush(buf, out)
            out.append(c)
            i++
        }
        flush(buf, out)
        return out.toString()
    }

    private fun flush(buf: ByteArrayOutputStream, out: StringBuilder) {
        // Decodes the pending bytes as UTF-8 and clears the buffer; it is called before each
        // literal character and once at the end.
        if (buf.size() > 0) {
            out.append(buf.toString("UTF-8"))
            buf.reset()
        }
    }

    // ─── HTML → абзацы/заголовки ────────────────────────────────────────────────

    private fun extractParagraphs(html: String): List<String> {
        // Order matters: head, script and style go first so their text never becomes a paragraph,
        // blocks turn into newlines before other tags are deleted, and entities are decoded last
        // so "&lt;p&gt;" stays as text.
        val noScript = HEAD_SCRIPT_STYLE_RE.replace(html, " ")
        val withBreaks = BLOCK_RE.replace(noScript, "\n")
        val stripped = TAG_RE.replace(withBreaks, "")
        return decodeEntities(stripped)
            .split(*charArrayOf('\n'))
            .map { norm(it) }
            .filter { it.isNotEmpty() }
    }

    private fun firstHeading(html: String): String? {
        val noScript = HEAD_SCRIPT_STYLE_RE.replace(html, " ")
        // Takes the first h1–h6 in document order, whatever its level.
        val match = H_RE.find(noScript) ?: return null
        val text = norm(decodeEntities(TAG_RE.replace(match.groupValues[2], "")))
        return text.ifEmpty { null }
    }

    private fun decodeEntities(s: String): String {
        if ('&' !in s) return s
        return ENTITY_RE.replace(s) { m ->
            val body = m.groupValues[1]
            when {
                body.startsWith("#") -> {
                    val code = if (body.startsWith("#x", ignoreCase = true))
                        body.substring(2).toIntOrNull(16) else body.substring(1).toIntOrNull()
                    // Rejects codes outside 1..0x10FFFF and surrogate codes, leaving such entities
                    // as written; "&#x2014;" becomes one character.
                    if (code != null && code in 1..0x10FFFF && (code < 0xD800 || code > 0xDFFF))
                        String(Character.toChars(code)) else m.value
                }
                NAMED_ENTITIES.containsKey(body) -> NAMED_ENTITIES[body]!!
                else -> m.value // оставить неизвестные сущности как есть
            }
        }
    }

    /**
     * Trims the text, splits it on WHITESPACE and rejoins the parts with single spaces.
     */
    private fun norm(s: String): String = WHITESPACE.split(s.trim()).joinToString(" ")

    private fun truncateToWordBoundary(s: String, max: Int): String {
        if (s.length <= max) return s
        val cut = s.take(max)
        // With max 10, "hello world again" is cut to "hello worl"; the last space is at index 5,
        // so the result is "hello". With no break after index 0 the hard cut is kept.
        val idx = maxOf(cut.lastIndexOf(' '), cut.lastIndexOf('\n'))
        return if (idx > 0) cut.take(idx) else cut
    }

    private fun attr(attrs: String, name: String): String? {
        for (m in ATTR_RE.findAll(attrs)) {
            if (m.groups[1]?.value.orEmpty().lowercase() == name.lowercase()) {
                // Returns the first attribute whose name matches case-insensitively, with its
                // quotes removed; null means it is absent.
                return m.groups[2]?.value ?: m.groups[3]?.value ?: m.groups[4]?.value
            }
        }
        return null
    }

    // ─── DOM helpers ────────────────────────────────────────────────────────────

    private fun children(el: Element): List<Element> =
        (0 until el.childNodes.length).map { el.childNodes.item(it) }
            .filter { it.nodeType == Node.ELEMENT_NODE }
            .map { it as Element }

    /**
     * Collects matches at every depth in document order, comparing localName only, so any
     * namespace prefix is ignored; el itself is never included.
     */
    private fun descendants(el: Element, local: String): List<Element> {
        val out = ArrayList<Element>()
        fun walk(node: Element) {
            for (child in children(node)) {
                if (child.localName == local) out.add(child)
                walk(child)
            }
        }
        walk(el)
        return out
    }
}
