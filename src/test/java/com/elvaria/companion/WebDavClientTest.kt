/*
 * Checks WebDavClient against a live WebDAV server that serves a temporary folder: listing,
 * download, upload, a missing file and a wrong password. Files are written to disk first, and each
 * client result is compared with what is on disk.
 */
package com.elvaria.companion

import com.elvaria.companion.dav.DavConfig
import com.elvaria.companion.dav.DavException
import com.elvaria.companion.dav.DavNotFoundException
import com.elvaria.companion.dav.WebDavClient
import com.elvaria.companion.settings.Http
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** WebDavClient against a real WebDAV server (rclone). */
class WebDavClientTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun listsGetsAndPutsAndReportsLoginAndMissingFiles() {
        // The served root; the client's paths such as "BOOKS/a+b.fb2" are relative to it.
        val root = tmp.newFolder("dav")
        File(root, "BOOKS/.Moon+").mkdirs()
        // The names hold a space, a plus sign, and later Cyrillic letters and guillemets, so paths
        // must survive URL encoding both ways.
        File(root, "BOOKS/my book.fb2").writeText("first")
        File(root, "BOOKS/a+b.fb2").writeText("second!")
        // 1_700_000_000_000 ms is a whole number of seconds, so it survives HTTP dates, which
        // carry whole seconds, and compares exactly below.
        File(root, "BOOKS/a+b.fb2").setLastModified(1_700_000_000_000)
        Rclone(root).use { dav ->
            val client = WebDavClient(Http.client, DavConfig(dav.url, dav.user, dav.password))
            val entries = runBlocking { client.list("BOOKS") }.associateBy { it.name }
            assertEquals(setOf(".Moon+", "my book.fb2", "a+b.fb2"), entries.keys)
            assertTrue(entries.getValue(".Moon+").isDir)
            assertEquals("BOOKS/a+b.fb2", entries.getValue("a+b.fb2").path)
            // "second!" is 7 bytes, so the listed size must be the byte length.
            assertEquals(7L, entries.getValue("a+b.fb2").size)
            assertEquals(1_700_000_000_000, entries.getValue("a+b.fb2").lastModifiedMs)
            assertEquals("second!", String(runBlocking { client.get("BOOKS/a+b.fb2") }))
            runBlocking { client.put("BOOKS/Цитаты из «Повесть».txt", "цитата".toByteArray()) }
            assertEquals("цитата", File(root, "BOOKS/Цитаты из «Повесть».txt").readText())
            // A missing path must raise the specific not-found type, not just any DavException.
            assertTrue(runCatching { runBlocking { client.get("BOOKS/none.fb2") } }.exceptionOrNull() is DavNotFoundException)
            val denied = runCatching { runBlocking { WebDavClient(Http.client, DavConfig(dav.url, dav.user, "wrong")).list("BOOKS") } }
            assertTrue((denied.exceptionOrNull() as DavException).message!!.contains("неверный логин или пароль"))
        }
    }
}
