/*
 * Exercises SettingsActivity with Robolectric against temporary FB2 folders and local model and
 * invite servers. It covers resyncing the library index after a folder change, picking and
 * checking a model, a refused invite code and switching providers. It also covers studying the
 * open book with progress and sending the locate log as a read-only file. Library syncs finish
 * asynchronously, so tests wait on libraryIdle, either while turning the looper or, in
 * pressWhileBusy, without turning it.
 */
package com.elvaria.companion

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.ProgressBar
import com.elvaria.companion.book.TextPoint
import com.elvaria.companion.library.LibraryService
import com.elvaria.companion.library.SqliteLibraryIndex
import com.elvaria.companion.position.LocateEntry
import com.elvaria.companion.source.bookSource
import com.elvaria.companion.stubs.InviteServer
import com.elvaria.companion.stubs.ModelServer
import com.elvaria.companion.ui.PipelineProvider
import com.elvaria.companion.ui.SettingsActivity
import java.io.File
import kotlinx.coroutines.runBlocking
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun reset() = resetAppSingletons()

    private fun open(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /**
     * Creates count FB2 files named book1.fb2 onward, each with one chapter, so the index count
     * should equal count.
     */
    private fun books(name: String, count: Int): File = tmp.newFolder(name).apply {
        (1..count).forEach { File(this, "book$it.fb2").writeBytes(Fixtures.fb2("Книга $name $it", "Иван Петров", listOf("Глава" to listOf("Текст $it.")))) }
    }

    private fun syncDone() = idleUntil(30_000) { libraryIdle() }

    /** Presses [label] and waits for its sync without turning the main looper, as when the screen is busy. */
    private fun SettingsActivity.pressWhileBusy(label: String): Boolean {
        viewWithText(label).performClick()
        val end = System.currentTimeMillis() + 30_000
        // Sleeps in 10 ms steps instead of idling the looper; the final libraryIdle tells whether
        // the sync ended within 30 seconds.
        while (!libraryIdle() && System.currentTimeMillis() < end) Thread.sleep(10)
        return libraryIdle()
    }

    @Test
    fun changedBooksFolderResyncsTheIndexAndClearingLeavesZero() {
        repository().save(Fixtures.settings(books("first", 2), "http://127.0.0.1:9/v1"))
        LibraryService.startSync(app, repository().load())
        assertTrue(syncDone())
        val s = open()
        assertTrue(idleUntil { "В индексе: 2 книги" in s.texts() })
        // Chooses the system folder picker; its result is delivered by hand below, with a tree URI
        // from documentsTree.
        s.click("Без доступа ко всем файлам (системный выбор)")
        val folder = books("second", 3)
        val tree = Fixtures.documentsTree(folder)
        shadowOf(s).receiveResult(shadowOf(s).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(tree))
        // Saving with a new folder should resync the index to the 3 books there.
        assertTrue(s.pressWhileBusy("Сохранить"))
        assertEquals(tree.toString(), repository().load().localBooksUri)
        assertTrue(s.texts().toString(), idleUntil { "В индексе: 3 книги" in s.texts() })
        File(folder, "book4.fb2").writeBytes(Fixtures.fb2("Книга 4", "Иван Петров", listOf("Глава" to listOf("Текст 4."))))
        assertTrue(s.pressWhileBusy("Обновить индекс"))
        assertTrue(s.texts().toString(), idleUntil { "В индексе: 4 книги" in s.texts() })
        folder.listFiles()!!.forEach { it.delete() }
        assertTrue(s.pressWhileBusy("Обновить индекс"))
        // With the folder emptied, the update is expected to report an indexing error and keep the
        // last count of 4.
        assertTrue(s.texts().toString(), idleUntil { s.texts().any { it.startsWith("Ошибка индексации: ") } && "В индексе: 4 книги" in s.texts() })
        s.click("Очистить индекс")
        assertTrue(idleUntil { "В индексе: 0 книг" in s.texts() })
        assertEquals(0, SqliteLibraryIndex.shared(app).books().size)
    }

    @Test
    fun picksAndChecksAModelAnInviteCodeIsRefusedAndAnotherProviderClearsTheKey() = ModelServer().use { model ->
        InviteServer().use { invite ->
            System.setProperty(com.elvaria.companion.ai.InviteClient.URL_PROPERTY, invite.baseUrl)
            repository().save(Fixtures.settings(books("b", 1), model.baseUrl))
            val s = open()
            s.click("Список моделей")
            assertTrue(idleUntil { latestDialog()?.isShowing == true })
            // Row 1 of the model list is expected to be stub-study.
            first<android.widget.ListView>(latestDialog()!!.window!!.decorView)!!.performItemClick(null, 1, 0)
            // Runs the main looper once so the pick reaches the Модель field.
            idleUntil { true }
            assertEquals("stub-study", (s.field("Модель") as EditText).text.toString())
            s.click("Проверить")
            assertTrue(idleUntil { latestToast() != null })
            s.click("Сохранить")
            assertEquals("stub-study", repository().load().activeProfile?.model)

            s.type("Код приглашения", "SCH-ABCD-EFGH")
            s.click("Ввести код приглашения")
            assertTrue(idleUntil { dialogMessage() == "Код приглашения SCH-ABCD-EFGH не найден" })
            assertTrue("Тариф: Бесплатно (свой ключ)" in s.texts())

            fun text(label: String) = (s.field(label) as EditText).text.toString()
            assertEquals("sk-test", text("Ключ"))
            // Switching to provider 1 fills in its API address and clears the key and model, so
            // the old key does not carry over.
            first<android.widget.Spinner>(s.field("Провайдер"))!!.setSelection(1)
            idleUntil { true }
            assertEquals(listOf("https://openrouter.ai/api/v1", "", ""), listOf(text("Адрес API"), text("Ключ"), text("Модель")))
        }
    }

    @Test
    fun studiesTheOpenBookWithProgress() = ModelServer().use { model ->
        val dir = tmp.newFolder("books").apply { File(this, "sea.fb2").writeBytes(Fixtures.novel()) }
        val settings = Fixtures.settings(dir, model.baseUrl)
        repository().save(settings)
        val ref = runBlocking { bookSource(app, settings).find("sea.fb2") }!!
        // Recording a reading point at section 5 of the ten-chapter novel should make study cover
        // sections 0 to 4, hence 5 parts and a progress maximum of 5.
        PipelineProvider.sessions(app).record(ref, "Морская повесть", TextPoint(5, 0))
        val s = open()
        s.click("Изучить прочитанное")
        assertTrue(s.texts().toString(), idleUntil(30_000) { s.texts().any { it.startsWith("Изучено: sea.fb2, частей: 5") } })
        assertEquals(5, first<ProgressBar>(s.window.decorView)!!.max)
    }

    @Test
    fun locateLogIsShownAndSentAsAReadOnlyFile() {
        repository().save(Fixtures.settings(books("b", 1), "http://127.0.0.1:9/v1"))
        // The 4 in this entry is expected to appear as выделено (4) beside the selected text.
        PipelineProvider.locateLog(app).add(LocateEntry(1L, "PROCESS_TEXT", "reader", "Немо", 4, "", "", listOf("итог: «Книга»"), "ответ", 12, "индекс: 1 книг"))
        val s = open()
        assertTrue(s.texts().any { "выделено (4): «Немо»" in it })
        s.click("Отправить")
        // Waits until an activity has been started, then takes it: a chooser whose wrapped intent
        // carries the log as a content URI.
        val chooser = idleUntil { shadowOf(s).peekNextStartedActivity() != null }.let { shadowOf(s).nextStartedActivity }
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://ru.scholii.app.logs/locate-log.txt", uri.toString())
        val text = app.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
        assertEquals(PipelineProvider.locateLog(app).render(), text)
        // Opening the URI for writing must fail, because the file is offered read-only.
        assertTrue(runCatching { app.contentResolver.openOutputStream(uri) }.isFailure)
        s.click("Очистить")
        assertTrue(PipelineProvider.locateLog(app).all().isEmpty())
    }
}
