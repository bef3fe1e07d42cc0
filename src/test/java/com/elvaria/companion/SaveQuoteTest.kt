/*
 * Saves quotes beside a book in a temporary folder and checks the returned messages and the file
 * contents. The cases are a new file with BOM and header, a refused duplicate, and a failed write.
 * The quote from the failed write is queued and written ahead of the next one once the path is
 * writable again.
 */
package com.elvaria.companion

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SaveQuoteTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun reset() = resetAppSingletons()

    @Test
    fun savesBesideTheBookReportsDuplicateAndQueuesOnFailure() {
        val dir = tmp.newFolder("books").apply { File(this, "sea.fb2").writeBytes(Fixtures.novel()) }
        repository().save(Fixtures.settings(dir, "http://127.0.0.1:9/v1"))
        val quotes = File(dir, "Цитаты из «Морская повесть».txt")

        assertEquals("✓ Добавлено в «${quotes.name}»", saveQuote(sentence(3, 2), "моя заметка"))
        // The file starts with a BOM, then the header, a blank line, the chapter title, the quote
        // in guillemets and the note.
        assertEquals("\uFEFFЦитаты из «Морская повесть»\n\nГлава 3\n«${sentence(3, 2)}»\nЗаметка: моя заметка\n", quotes.readText())

        assertEquals("Эта цитата уже есть в «${quotes.name}»", saveQuote(sentence(3, 2)))

        quotes.delete()
        // A directory at the file's path makes the next write fail.
        quotes.mkdir()
        assertTrue(saveQuote(sentence(4, 1)).startsWith("Не удалось записать файл"))
        quotes.delete()
        assertTrue(saveQuote(sentence(5, 1)).startsWith("✓ Добавлено"))
        val text = quotes.readText()
        // Both indexes must be found, with the queued quote from chapter 4 ahead of the one from
        // chapter 5.
        assertTrue(text, text.indexOf(sentence(4, 1)) in 0 until text.indexOf(sentence(5, 1)))
    }
}
