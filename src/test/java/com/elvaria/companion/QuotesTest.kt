/*
 * Drives the quote screens through Robolectric over a temporary books folder holding the
 * ten-chapter novel with two saved quotes. The list screen scans, filters and prunes quote files.
 * The per-book screen is expected to stay closed without an active plan, and with one to let the
 * user edit notes, copy, share, delete and undo. Every test starts with resetAppSingletons and
 * twoQuotes, and results are checked by reading back the quote file and the registry file under
 * filesDir.
 */
package com.elvaria.companion

import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.elvaria.companion.ai.ProviderProfile
import com.elvaria.companion.ai.ScholiiServer
import com.elvaria.companion.quotes.QuoteRegistry
import com.elvaria.companion.ui.QuoteBookActivity
import com.elvaria.companion.ui.QuotesActivity
import java.io.File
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QuotesTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * A getter, so each use fetches the current application instead of one captured when the test
     * class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Clears app-wide state so a test does not see settings or registry entries left by the one
     * before.
     */
    @Before fun reset() = resetAppSingletons()

    private lateinit var quotes: File

    /** A book with two quotes saved through «Сохранить цитату». */
    private fun twoQuotes() {
        // The first quote carries a note that the search step later filters on. The file name is
        // expected to follow the pattern Цитаты из «title».txt.
        val dir = tmp.newFolder("books").apply { File(this, "sea.fb2").writeBytes(Fixtures.novel()) }
        repository().save(Fixtures.settings(dir, "http://127.0.0.1:9/v1"))
        saveQuote(sentence(2, 1), "про альбатроса")
        saveQuote(sentence(3, 1))
        quotes = File(dir, "Цитаты из «Морская повесть».txt")
    }

    @Test
    fun listScansSearchesAndRemovesGoneFiles() {
        twoQuotes()
        // Deletes the registry so the list starts empty and only the scan can find the quote file.
        File(app.filesDir, QuoteRegistry.FILE_NAME).delete()
        val controller = Robolectric.buildActivity(QuotesActivity::class.java).setup()
        val list = controller.get()
        assertTrue("Пока нет файлов цитат" in list.texts())
        list.click("Найти файлы цитат")
        // The count line is expected to use the plural form that goes with 2.
        assertTrue(list.texts().toString(), idleUntil { "Морская повесть · 2 цитаты" in list.texts() })

        // Filtering on the note text should keep only the first quote, together with its note.
        first<android.widget.EditText>(list.window.decorView)!!.setText("альбатрос")
        assertTrue(idleUntil { list.texts().any { "«${sentence(2, 1)}»" in it && "Заметка: про альбатроса" in it } })
        assertFalse(list.texts().any { sentence(3, 1) in it })
        first<android.widget.EditText>(list.window.decorView)!!.setText("")

        // After the file vanishes, pause and resume make the list re-check it and mark the entry
        // as missing.
        quotes.delete()
        controller.pause().resume()
        assertTrue(idleUntil { "Морская повесть · 2 цитаты · файл пропал" in list.texts() })
        list.click("Морская повесть · 2 цитаты · файл пропал")
        // Confirming the dialog should drop the entry from the registry, which is then checked on
        // disk.
        latestDialog()!!.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { "Морская повесть · 2 цитаты · файл пропал" !in list.texts() })
        assertTrue(QuoteRegistry(File(app.filesDir, QuoteRegistry.FILE_NAME)).all().isEmpty())
    }

    private fun openBook(): QuoteBookActivity {
        // single() relies on twoQuotes having saved both quotes into one book's file, so the
        // registry holds exactly one key.
        val key = QuoteRegistry(File(app.filesDir, QuoteRegistry.FILE_NAME)).all().single().key
        return Robolectric.buildActivity(QuoteBookActivity::class.java,
            Intent(app, QuoteBookActivity::class.java).putExtra(QuoteBookActivity.EXTRA_KEY, key)).setup().get()
    }

    /**
     * Only visible TextViews count, so hidden views holding the same text are skipped.
     */
    private fun QuoteBookActivity.entry(text: String): TextView =
        all(window.decorView).filterIsInstance<TextView>().first { it.visibility == View.VISIBLE && text in it.text }

    @Test
    fun quoteBookIsClosedToAReaderWithoutAnActivePlan() {
        twoQuotes()
        val book = openBook()
        // With only the user's own key, the plan line starts with the free tariff and the quote
        // text stays hidden.
        assertTrue(idleUntil { book.texts().any { it.startsWith("Тариф: Бесплатно (свой ключ)") } })
        assertTrue("Настройки" in book.texts())
        assertFalse(book.texts().any { sentence(2, 1) in it })
    }

    @Test
    fun quoteBookEditsNotesCopiesSharesDeletesAndUndoes() {
        twoQuotes()
        // An active invite plan, set up by the test alone.
        val s = repository().load()
        // activeProfileId stays own; the test expects the active status and the far-off expiry to
        // open the book.
        repository().save(s.copy(profiles = s.profiles + ProviderProfile("server", "Схолии", ScholiiServer.BASE_URL, "token", "answer"),
            serverStatus = "active", serverExpiresAt = "2099-01-01"))
        val book = openBook()
        assertTrue(book.texts().toString(), idleUntil { book.texts().any { "«${sentence(3, 1)}»" in it } })

        book.entry(sentence(3, 1)).performClick()
        first<android.widget.EditText>(latestDialog()!!.window!!.decorView)!!.setText("новая заметка")
        latestDialog()!!.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // The note is expected on the line right after the quoted text in the file.
        assertTrue(idleUntil { quotes.readText().contains("«${sentence(3, 1)}»\nЗаметка: новая заметка") })
        val edited = quotes.readText()

        assertTrue(idleUntil { book.entry(sentence(3, 1)).text.contains("новая заметка") })
        // A long-click starts selection; Все then selects both quotes for the copy, share and
        // delete actions.
        book.entry(sentence(2, 1)).performLongClick()
        book.click("Все")
        book.click("Копировать")
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, sentence(2, 1) in clip && sentence(3, 1) in clip && "Морская повесть" in clip)
        book.click("Поделиться")
        // Share starts a chooser, and the test expects its wrapped intent to carry exactly the
        // clipboard text.
        @Suppress("DEPRECATION")
        val shared = shadowOf(book).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(clip, shared.getStringExtra(Intent.EXTRA_TEXT))

        book.click("Удалить")
        latestDialog()!!.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { !quotes.readText().contains(sentence(2, 1)) && !quotes.readText().contains(sentence(3, 1)) })
        assertTrue(idleUntil { "Вернуть удалённое" in book.texts() && book.texts().none { sentence(2, 1) in it } })
        book.click("Вернуть удалённое")
        // Undo must restore the file byte for byte to its state after the note edit, and bring the
        // registry count back to 2.
        assertTrue(idleUntil { quotes.readText() == edited })
        assertTrue(idleUntil { QuoteRegistry(File(app.filesDir, QuoteRegistry.FILE_NAME)).all().single().quoteCount == 2 })
    }
}
