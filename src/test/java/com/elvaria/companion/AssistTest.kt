/*
 * Robolectric tests that open AssistActivity with a text selection, through ACTION_PROCESS_TEXT or
 * ACTION_SEND, and check its screen, dialogs, the locate log and the pinned session. Each test
 * writes book files into a temporary folder, saves settings that point at them and at a stub
 * ModelServer, then polls with idleUntil until the activity's texts show the expected state. The
 * stub records every request, so the tests can check which book text reached the model and how
 * many note requests were made.
 */
package com.elvaria.companion

import android.content.Intent
import android.net.Uri
import com.elvaria.companion.stubs.ModelServer
import com.elvaria.companion.ui.AssistActivity
import com.elvaria.companion.ui.PipelineProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AssistTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, so each test starts from reset app singletons and not from the
     * index, log or sessions of an earlier one.
     */
    @Before fun reset() = resetAppSingletons()

    private fun select(text: String, action: String = Intent.ACTION_PROCESS_TEXT): AssistActivity {
        val intent = Intent(app, AssistActivity::class.java).setAction(action).setType("text/plain")
        // A process-text intent carries the selection in EXTRA_PROCESS_TEXT; any other action,
        // such as ACTION_SEND, gets it in EXTRA_TEXT.
        if (action == Intent.ACTION_PROCESS_TEXT) intent.putExtra(Intent.EXTRA_PROCESS_TEXT, text) else intent.putExtra(Intent.EXTRA_TEXT, text)
        // setup() takes the activity through create, start and resume, so its first screen is
        // ready when it is returned.
        return Robolectric.buildActivity(AssistActivity::class.java, intent).setup().get()
    }

    /**
     * Keeps only requests whose first message starts with the note-making prompt and returns their
     * second message, which holds the book fragment sent for study.
     */
    private fun studyFragments(model: ModelServer): List<String> = model.requests.toList().mapNotNull { r ->
        val m = r.getJSONArray("messages")
        if (m.getJSONObject(0).getString("content").startsWith("Ты составляешь заметки")) m.getJSONObject(1).getString("content") else null
    }

    /**
     * Serialises the whole request, so a substring check covers every message in it.
     */
    private fun JSONObject.text() = toString()

    /**
     * Only the forest book contains this sentence, so selecting it tests a lookup outside the
     * pinned book.
     */
    private val FOREST = "Лиса жила на опушке леса и каждое утро ходила к ручью за водой, пока не выпал первый снег."

    @Test
    fun explainsFromTheReadPartOnlyAndFollowsUp() = ModelServer().use { model ->
        val dir = tmp.newFolder("books").apply { File(this, "sea.fb2").writeBytes(Fixtures.novel()) }
        repository().save(Fixtures.settings(dir, model.baseUrl))
        val a = select(Fixtures.paragraph(6, 4).substringBefore(" Они"))
        // The Спросить button appears once the answer is ready; on a timeout the failure message
        // lists the screen texts.
        assertTrue(a.texts().toString(), idleUntil(30_000) { "Спросить" in a.texts() })
        val first = studyFragments(model)
        assertEquals(5, first.size)
        // No request may contain this word, and neither may the answer shown for the first
        // paragraph.
        assertTrue(model.requests.none { "взорвался" in it.text() })
        val answer = a.texts().first { it.startsWith("Абзац") && "Немо" in it }
        assertFalse("взорвался" in answer)

        // Types the follow-up question into the first EditText in the activity's window.
        first<android.widget.EditText>(a.window.decorView)!!.setText("Кто такой Консель?")
        a.click("Спросить")
        assertTrue(idleUntil(10_000) { a.texts().any { "— Кто такой Консель?" in it } })
        val followUp = model.requests.last().getJSONArray("messages")
        // At least four messages means the follow-up is sent together with the earlier exchange.
        assertTrue(followUp.length() >= 4)

        // The log entry is written asynchronously, so the test waits until exactly one appears.
        assertTrue(idleUntil { PipelineProvider.locateLog(app).all().size == 1 })
        val log = PipelineProvider.locateLog(app).all()
        assertTrue(log[0].steps.any { it.startsWith("итог:") } && log[0].result.startsWith("ответ:"))

        // Counts requests so far, so the checks below see only what the second selection sent.
        val before = model.requests.size
        val b = select(Fixtures.paragraph(7, 4).substringBefore(" Они"))
        assertTrue(idleUntil(30_000) { "Спросить" in b.texts() })
        val second = studyFragments(model).drop(first.size)
        // A selection one paragraph further adds exactly one new note request, for a fragment not
        // sent before that contains Абзац 6.1.
        assertEquals(1, second.size)
        assertTrue(second.single() !in first && "Абзац 6.1" in second.single())
        assertTrue(model.requests.drop(before).none { "взорвался" in it.text() })
    }

    @Test
    fun ambiguousSelectionOpensChooserAndPinsTheChoiceAndALineFromAnotherBookMovesThePin() = ModelServer().use { model ->
        val dir = tmp.newFolder("books").apply {
            File(this, "sea.fb2").writeBytes(Fixtures.novel())
            File(this, "lake.fb2").writeBytes(Fixtures.novel("Озёрная повесть"))
            File(this, "forest.fb2").writeBytes(Fixtures.fb2("Лесная сказка", "Анна Сидорова", listOf("Глава 1" to listOf(FOREST))))
        }
        val settings = Fixtures.settings(dir, model.baseUrl)
        repository().save(settings)
        com.elvaria.companion.library.LibraryService.startSync(app, settings)
        val index = com.elvaria.companion.library.SqliteLibraryIndex.shared(app)
        // Waits for all three books to be indexed and for the sync to stop running before
        // selecting anything.
        assertTrue(idleUntil(30_000) { index.books().size == 3 && !com.elvaria.companion.library.LibraryService.progress.value.running })

        val missing = select("Бармаглот пришёл из зазеркалья и ушёл обратно в нору")
        assertTrue(idleUntil(30_000) { missing.texts().any { it.startsWith("Не нашёл этот текст в книгах") } })
        // An empty selection shows its message at once, with no waiting.
        assertTrue(select("").texts().contains("Нет выделенного текста"))
        // A share intent with only a stream and no text leads to the message about working with
        // selected text.
        val file = Robolectric.buildActivity(AssistActivity::class.java, Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://x/y"))).setup().get()
        assertTrue(file.texts().any { it.startsWith("«Схолии» работают с выделенным текстом") })

        // Both novel copies contain this name, so the chooser lists those two titles and not the
        // forest book.
        val a = select("Консель")
        assertTrue(idleUntil(30_000) { latestDialog()?.isShowing == true })
        val chooser = latestDialog()!!
        val titles = (0 until chooser.listView.adapter.count).map { chooser.listView.adapter.getItem(it).toString() }
        assertEquals(setOf("Морская повесть", "Озёрная повесть"), titles.toSet())
        // Picking the lake copy pins it as the current session.
        chooser.listView.performItemClick(null, titles.indexOf("Озёрная повесть"), 0)
        assertTrue(idleUntil(30_000) { "Спросить" in a.texts() })
        val mark = PipelineProvider.sessions(app).current()!!
        assertTrue(mark.pinned && mark.title == "Озёрная повесть")

        // A line from another book: the pin moves through the same chooser, listing the index.
        val other = select(FOREST)
        // The forest line is not found in the pinned book; the not-found message must show and a
        // new chooser dialog, not the earlier one, must open.
        assertTrue(idleUntil(30_000) { other.texts().any { it.startsWith("Не нашёл этот текст в выбранной книге") } && latestDialog() != chooser })
        val books = latestDialog()!!.listView.adapter
        // The new list holds the other two indexed books, without the one already pinned.
        assertEquals(setOf("Морская повесть", "Лесная сказка"), (0 until books.count).map { books.getItem(it).toString() }.toSet())
        latestDialog()!!.listView.performItemClick(null, (0 until books.count).first { books.getItem(it) == "Лесная сказка" }, 0)
        assertTrue(idleUntil(30_000) { "Спросить" in other.texts() })
        assertTrue(PipelineProvider.sessions(app).current()!!.let { it.pinned && it.title == "Лесная сказка" })
    }

    @Test
    fun moonPlusModeFollowsThePoFile() = ModelServer().use { model ->
        val root = tmp.newFolder("dav").apply {
            File(this, "BOOKS").mkdirs()
            File(this, "BOOKS/sea.fb2").writeBytes(Fixtures.novel())
            File(this, "Apps/Books/.Moon+/Cache").mkdirs()
            File(this, "Apps/Books/.Moon+/Cache/sea.fb2.po").writeText("1*5@0#0:55.0%")
        }
        // use() stops the WebDAV server when the block ends, including when an assertion fails.
        Rclone(root).use { dav ->
            repository().save(Fixtures.settings(root, model.baseUrl).copy(
                dav = com.elvaria.companion.dav.DavConfig(dav.url, dav.user, dav.password),
                booksSource = com.elvaria.companion.settings.BooksSourceType.WEBDAV,
                cachePath = "Apps/Books/.Moon+/Cache", readerApp = "MOON_PLUS",
                readerMode = com.elvaria.companion.settings.ReaderMode.MOON_PLUS,
            ))
            val a = select("Аронакса")
            assertTrue(a.texts().toString(), idleUntil(30_000) { "Спросить" in a.texts() })
            assertTrue(idleUntil { PipelineProvider.locateLog(app).all().size == 1 })
            val entry = PipelineProvider.locateLog(app).all().single()
            // The log result must end with the percentage given in the .po file and the MOON_PLUS
            // mode.
            assertTrue(entry.result, entry.result.endsWith("· 55% · MOON_PLUS"))
            assertTrue(entry.steps.contains("Moon+: sea.fb2"))
            // As in the local-folder test, the first lookup sends five note requests, and none
            // contains the excluded word.
            assertEquals(5, studyFragments(model).size)
            assertTrue(model.requests.none { "взорвался" in it.text() })
        }
    }
}
