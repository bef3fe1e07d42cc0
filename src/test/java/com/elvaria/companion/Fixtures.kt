/*
 * Builds test inputs in memory or on disk: FB2 and EPUB byte arrays from chapter lists, a
 * ten-chapter novel whose later chapters carry extra text, and ready-made settings pointing at a
 * local folder. It also provides a document tree served by a Robolectric content provider, and a
 * local WebDAV server run as an rclone child process. epub, novel and twoBooks build on fb2 and
 * zip, so a change to those two reaches every test. Rclone must be closed after use to stop its
 * process.
 */
package com.elvaria.companion

import android.content.pm.ProviderInfo
import android.net.Uri
import android.provider.DocumentsContract
import com.elvaria.companion.stubs.FolderDocumentsProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.robolectric.Robolectric

/** Small books built in the tests. */
object Fixtures {
    /**
     * The author is split at its first space into first and last name; with no space, both fields
     * get the whole string. Titles and texts go in unescaped, so they must be free of XML special
     * characters such as & and <. trimIndent drops the leading newline so the XML declaration is
     * the first thing in the bytes.
     */
    fun fb2(title: String, author: String, chapters: List<Pair<String, List<String>>>): ByteArray = """
        <?xml version="1.0" encoding="utf-8"?>
        <FictionBook xmlns="http://www.gribuser.ru/xml/fictionbook/2.0">
        <description><title-info><author><first-name>${author.substringBefore(' ')}</first-name><last-name>${author.substringAfter(' ')}</last-name></author>
        <book-title>$title</book-title></title-info></description>
        <body>${chapters.joinToString("") { (h, ps) -> "<section><title><p>$h</p></title>${ps.joinToString("") { "<p>$it</p>" }}</section>" }}</body>
        </FictionBook>
    """.trimIndent().toByteArray()

    /**
     * Entries are written in the map's iteration order. use closes the stream, writing the zip
     * directory, before toByteArray runs.
     */
    fun zip(entries: Map<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> entries.forEach { (name, text) -> z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry() } }
    }.toByteArray()

    /** An EPUB 3 with a nav table of contents: one XHTML file a chapter. */
    fun epub(title: String, author: String, chapters: List<Pair<String, List<String>>>): ByteArray {
        // Chapter i becomes OEBPS/c$i.xhtml, with its title as h1 followed by one p per paragraph.
        // The same index names the manifest id, the spine itemref and the nav link.
        val files = chapters.indices.associate { i ->
            "OEBPS/c$i.xhtml" to "<html><body><h1>${chapters[i].first}</h1>${chapters[i].second.joinToString("") { "<p>$it</p>" }}</body></html>"
        }
        val nav = "<html><body><nav epub:type=\"toc\"><ol>" +
            chapters.indices.joinToString("") { "<li><a href=\"c$it.xhtml\">${chapters[it].first}</a></li>" } + "</ol></nav></body></html>"
        val opf = """<?xml version="1.0"?><package xmlns="http://www.idpf.org/2007/opf" version="3.0">
            <metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>$title</dc:title><dc:creator>$author</dc:creator></metadata>
            <manifest><item id="nav" href="nav.xhtml" media-type="application/xhtml+xml" properties="nav"/>
            ${chapters.indices.joinToString("") { "<item id=\"c$it\" href=\"c$it.xhtml\" media-type=\"application/xhtml+xml\"/>" }}</manifest>
            <spine>${chapters.indices.joinToString("") { "<itemref idref=\"c$it\"/>" }}</spine></package>"""
        // mimetype comes first because mapOf keeps insertion order and + appends the chapter files
        // after it.
        return zip(mapOf(
            "mimetype" to "application/epub+zip",
            "META-INF/container.xml" to """<?xml version="1.0"?><container xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="OEBPS/content.opf"/></rootfiles></container>""",
            "OEBPS/content.opf" to opf, "OEBPS/nav.xhtml" to nav,
        ) + files)
    }

    /** One paragraph of [novel]: chapters from 8 on tell what happens later. */
    fun paragraph(chapter: Int, n: Int): String =
        "Абзац $chapter.$n: капитан Немо провёл профессора Аронакса по кораблю и показал ему карты. " +
            "Они говорили о глубинах и течениях, о рыбах и водорослях до самого вечера. " +
            "Профессор записывал каждое слово в толстую тетрадь, а Консель молча кивал. " +
            "Море за иллюминатором было тёмным и спокойным, как чернила в чернильнице." +
            if (chapter >= 8) " Позже Наутилус взорвался у берега." else ""

    /** A ten-chapter book, one study chunk a chapter. */
    fun novel(title: String = "Морская повесть"): ByteArray =
        fb2(title, "Иван Петров", (1..10).map { c -> "Глава $c" to (1..10).map { paragraph(c, it) } })

    /** Settings of a user who finished the wizard: books in [dir], own key on the model stand-in. */
    fun settings(dir: File, modelUrl: String) = com.elvaria.companion.settings.Settings(
        dav = com.elvaria.companion.dav.DavConfig("", "", ""), cachePath = "", booksPath = "BOOKS",
        profiles = listOf(com.elvaria.companion.ai.ProviderProfile("own", "Stub", modelUrl, "sk-test", "stub-answer")),
        activeProfileId = "own", booksSource = com.elvaria.companion.settings.BooksSourceType.LOCAL,
        localBooksUri = com.elvaria.companion.ui.AllFilesAccess.uriOf(dir),
        readerMode = com.elvaria.companion.settings.ReaderMode.SELECTION, readerApp = "OTHER", wizardDone = true,
    )

    /** A folder with an .fb2 and an .epub. */
    fun twoBooks(dir: File): File = dir.apply {
        mkdirs()
        // Each book has one chapter with one paragraph, which fixes the titles and texts that
        // tests can search for.
        File(this, "sea.fb2").writeBytes(fb2("Морская повесть", "Иван Петров", listOf("Глава 1" to listOf("Капитан Немо вышел на палубу."))))
        File(this, "forest.epub").writeBytes(epub("Лесная сказка", "Анна Сидорова", listOf("Начало" to listOf("Лиса жила в лесу."))))
    }

    /** Serves [dir] through the folder-picker stand-in and returns its tree URI. */
    fun documentsTree(dir: File): Uri {
        // The provider reads its root from this static field, so it must be set before the
        // provider is created.
        FolderDocumentsProvider.root = dir
        val info = ProviderInfo().apply {
            // This authority must match the one used to build the tree URI below, or resolving
            // that URI finds no provider.
            authority = FolderDocumentsProvider.AUTHORITY
            grantUriPermissions = true
        }
        // Registers and creates the provider under Robolectric so the content resolver can serve
        // the returned tree URI.
        Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(info)
        return DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, FolderDocumentsProvider.ROOT_ID)
    }
}

/** A real WebDAV server: `rclone serve webdav` over [dir] on 127.0.0.1, with a login. */
class Rclone(dir: File, val user: String = "reader", val password: String = "secret-pass") : AutoCloseable {
    /**
     * Binding port 0 lets the system pick a free port; the socket is closed at once so rclone can
     * bind that port itself.
     */
    private val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port/"
    /**
     * Output and errors go to one log file beside the served folder, named by port so that
     * parallel servers do not share it. A directory cache time of 0s makes file changes visible on
     * the next listing.
     */
    private val process: Process = ProcessBuilder("rclone", "serve", "webdav", dir.absolutePath,
        "--addr", "127.0.0.1:$port", "--user", user, "--pass", password, "--dir-cache-time", "0s")
        .redirectErrorStream(true).redirectOutput(File(dir.parentFile, "rclone-$port.log")).start()

    init {
        // Polls every 100 ms by opening a TCP connection, for up to 15 seconds. check throws if
        // the deadline passes or the process has exited, so a failed start surfaces as an error
        // rather than a hang.
        val end = System.currentTimeMillis() + 15_000
        while (runCatching { java.net.Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < end && process.isAlive) { "rclone did not start" }
            Thread.sleep(100)
        }
    }

    /**
     * waitFor blocks until the process has exited, so the port and log file are released before
     * the next test.
     */
    override fun close() { process.destroy(); process.waitFor() }
}
