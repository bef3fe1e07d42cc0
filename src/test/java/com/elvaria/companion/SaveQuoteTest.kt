package com.elvaria.companion

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.elvaria.companion.ui.SaveQuoteActivity
import java.io.File
import org.junit.Assert.assertEquals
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
class SaveQuoteTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun reset() = resetAppSingletons()

    /** Selects [text], waits for the place, types [note] and saves; returns the toast. */
    private fun save(text: String, note: String = ""): String {
        org.robolectric.shadows.ShadowToast.reset()
        val intent = Intent(app, SaveQuoteActivity::class.java).setAction(Intent.ACTION_PROCESS_TEXT)
            .setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, text)
        val a = Robolectric.buildActivity(SaveQuoteActivity::class.java, intent).setup().get()
        assertTrue(a.texts().toString(), idleUntil(20_000) { (a.viewWithText("Сохранить") as Button).isEnabled })
        first<EditText>(a.window.decorView)!!.setText(note)
        a.click("Сохранить")
        assertTrue(idleUntil(20_000) { latestToast() != null })
        return latestToast()!!
    }

    private fun sentence(chapter: Int, n: Int) = Fixtures.paragraph(chapter, n).substringBefore(" Они")

    @Test
    fun savesBesideTheBookReportsDuplicateAndQueuesOnFailure() {
        val dir = tmp.newFolder("books").apply { File(this, "sea.fb2").writeBytes(Fixtures.novel()) }
        repository().save(Fixtures.settings(dir, "http://127.0.0.1:9/v1"))
        val quotes = File(dir, "Цитаты из «Морская повесть».txt")

        assertEquals("✓ Добавлено в «${quotes.name}»", save(sentence(3, 2), "моя заметка"))
        assertEquals("\uFEFFЦитаты из «Морская повесть»\n\nГлава 3\n«${sentence(3, 2)}»\nЗаметка: моя заметка\n", quotes.readText())

        assertEquals("Эта цитата уже есть в «${quotes.name}»", save(sentence(3, 2)))

        quotes.delete()
        quotes.mkdir()
        assertTrue(save(sentence(4, 1)).startsWith("Не удалось записать файл"))
        quotes.delete()
        assertTrue(save(sentence(5, 1)).startsWith("✓ Добавлено"))
        val text = quotes.readText()
        assertTrue(text, text.indexOf(sentence(4, 1)) in 0 until text.indexOf(sentence(5, 1)))
    }
}
