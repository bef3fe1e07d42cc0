/*
 * Builds small EPUB archives in memory from shared chapter files and checks that EpubParser yields
 * the same metadata, section titles and paragraphs in two cases: when the table of contents comes
 * from an EPUB 3 nav document, and when it comes from an EPUB 2 NCX. Both EPUB tests share files
 * and checkBook, and differ only in the package document, the series metadata and the TOC file. A
 * third test feeds BookParser an FB2, a zipped FB2 and an EPUB, each under a file name ending in
 * its format.
 */
package com.elvaria.companion

import com.elvaria.companion.book.BookParser
import com.elvaria.companion.book.EpubParser
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test

class BookParsingTest {
    /**
     * The container points at OPS/book.opf, so every manifest href below resolves against OPS/.
     */
    private val container = """<?xml version="1.0"?><container xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="OPS/book.opf"/></rootfiles></container>"""
    /**
     * Holds a style and a script whose text must not appear in paragraphs. It also holds named and
     * numeric entities that checkBook expects decoded, e.g. &laquo; to « and &#x2014; to —.
     */
    private val chapter1 = """<html><head><style>p { color: red }</style></head><body><h1>Глава 1</h1>
        <p>Том &amp; Джерри &laquo;шли&raquo;&nbsp;домой &#x2014; быстро&#8230;</p><script>var x = 1;</script><p class='b'>Второй <i>абзац</i>.</p></body></html>"""
    /**
     * The br inside one div is expected to split it into two paragraphs, Третий абзац and и
     * четвёртый.
     */
    private val chapter2 = "<html><body><h2>Глава 2</h2><div>Третий абзац<br/>и четвёртый.</div></body></html>"

    /**
     * Only the version, metadata, spine attributes and extra manifest items vary. The c2 href is
     * percent-encoded as c%202, and notes is marked linear=no, so checkBook expects just two
     * sections.
     */
    private fun opf(version: String, metadata: String, spineAttrs: String, extraItems: String) = """<?xml version="1.0"?>
        <package xmlns="http://www.idpf.org/2007/opf" version="$version"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/">$metadata</metadata>
        <manifest>$extraItems<item id="c1" href="text/c1.xhtml" media-type="application/xhtml+xml"/><item id="c2" href="text/c%202.xhtml" media-type="application/xhtml+xml"/>
        <item id="notes" href="text/notes.xhtml" media-type="application/xhtml+xml"/></manifest>
        <spine $spineAttrs><itemref idref="c1"/><itemref idref="c2"/><itemref idref="notes" linear="no"/></spine></package>"""

    /**
     * A single set of expectations for both EPUB tests; only the series name and number differ.
     */
    private fun checkBook(bytes: ByteArray, series: String, number: Int?) {
        val book = EpubParser.parse(bytes)
        assertEquals("Повесть", book.meta.title)
        assertEquals("Анна Сидорова", book.meta.author)
        assertEquals(series to number, book.meta.series to book.meta.seriesNumber)
        // Title paths are expected from the table of contents. c1 takes its top entry Часть 1
        // rather than the nested Глава 1 that points at a fragment of the same file. c 2 nests
        // under Часть 1, with the inline b markup dropped from its label.
        assertEquals(listOf(listOf("Часть 1"), listOf("Часть 1", "Глава 2")), book.sections.map { it.titlePath })
        // Headings are expected to stay as the first paragraph of their section.
        assertEquals(listOf("Глава 1", "Том & Джерри «шли» домой — быстро…", "Второй абзац."), book.sections[0].paragraphs)
        assertEquals(listOf("Глава 2", "Третий абзац", "и четвёртый."), book.sections[1].paragraphs)
    }

    /**
     * Zip entry names are the decoded paths under OPS, so they must match what the OPF hrefs
     * resolve to, including the space in c 2.xhtml.
     */
    private val files = mapOf("META-INF/container.xml" to container, "OPS/text/c1.xhtml" to chapter1,
        "OPS/text/c 2.xhtml" to chapter2, "OPS/text/notes.xhtml" to "<html><body><p>Примечания</p></body></html>")

    @Test
    fun epub3WithNavTableOfContents() {
        // The landmarks nav comes first and links to the notes; only the nav with epub:type toc is
        // expected to feed the title paths.
        val nav = """<html><body><nav epub:type="landmarks"><ol><li><a href="text/notes.xhtml">Примечания</a></li></ol></nav>
            <nav epub:type="toc"><ol><li><a href="text/c1.xhtml">Часть 1</a><ol><li><a href="text/c1.xhtml#h">Глава 1</a></li>
            <li><a href='text/c%202.xhtml'>Глава <b>2</b></a></li></ol></li></ol></nav></body></html>"""
        // EPUB 3 series: a collection meta whose group-position of 2 is attached to it through
        // refines=#s1.
        val metadata = """<dc:title>Повесть</dc:title><dc:creator>Анна Сидорова</dc:creator>
            <meta property="belongs-to-collection" id="s1">Лесной цикл</meta><meta refines="#s1" property="group-position">2</meta>"""
        checkBook(Fixtures.zip(files + mapOf("OPS/book.opf" to opf("3.0", metadata, "", """<item id="nav" href="nav.xhtml" media-type="application/xhtml+xml" properties="nav"/>"""),
            "OPS/nav.xhtml" to nav)), "Лесной цикл", 2)
    }

    @Test
    fun epub2WithNcx() {
        // The same hierarchy as the nav in the EPUB 3 test, expressed as nested navPoints.
        val ncx = """<?xml version="1.0"?><ncx xmlns="http://www.daisy.org/z3986/2005/ncx/"><navMap>
            <navPoint><navLabel><text>Часть 1</text></navLabel><content src="text/c1.xhtml"/>
            <navPoint><navLabel><text>Глава 1</text></navLabel><content src="text/c1.xhtml#a"/></navPoint>
            <navPoint><navLabel><text>Глава 2</text></navLabel><content src="text/c%202.xhtml"/></navPoint></navPoint></navMap></ncx>"""
        // EPUB 2 series from calibre meta tags; the index 3.0 is expected back as the integer 3.
        val metadata = """<dc:title>Повесть</dc:title><dc:creator>Анна Сидорова</dc:creator>
            <meta name="calibre:series" content="Лесной цикл"/><meta name="calibre:series_index" content="3.0"/>"""
        // The spine's toc attribute names the NCX by its manifest id, ncxid.
        checkBook(Fixtures.zip(files + mapOf("OPS/book.opf" to opf("2.0", metadata, "toc=\"ncxid\"", """<item id="ncxid" href="toc.ncx" media-type="text/xml"/>"""),
            "OPS/toc.ncx" to ncx)), "Лесной цикл", 3)
    }

    @Test
    fun bookParserReadsFb2Fb2ZipAndEpub() {
        val fb2 = Fixtures.fb2("Морская повесть", "Иван Петров", listOf("Глава 1" to listOf("Капитан вышел.")))
        // use closes the ZipOutputStream inside also, which finishes the archive before
        // toByteArray reads the buffer.
        val fb2zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { it.putNextEntry(ZipEntry("sea.fb2")); it.write(fb2) }
        }.toByteArray()
        val epub = Fixtures.epub("Лесная сказка", "Анна Сидорова", listOf("Начало" to listOf("Лиса жила в лесу.")))
        assertEquals("Морская повесть", BookParser.parse("sea.fb2", fb2).meta.title)
        // For the FB2 the chapter title is not expected among the paragraphs, whereas for the EPUB
        // below the h1 heading is.
        assertEquals(listOf("Капитан вышел."), BookParser.parse("sea.fb2.zip", fb2zip).sections.single().paragraphs)
        val forest = BookParser.parse("forest.epub", epub)
        assertEquals(listOf("Начало"), forest.sections.single().titlePath)
        assertEquals(listOf("Начало", "Лиса жила в лесу."), forest.sections.single().paragraphs)
    }
}
