/*
 * Drives WizardActivity under Robolectric step by step, clicking and typing by visible label
 * through the shared test helpers. The tests cover the books step (phone folder browser, system
 * picker, WebDAV), the reader step (ReadEra, Moon+), the AI step (custom API, invite code, trial),
 * and finishing or skipping. Local stub servers stand in for WebDAV, the model API and the licence
 * server. Work that leaves the main thread is awaited with idleUntil, and a failing wait prints
 * the screen's texts. Process-wide caches are dropped before each test, because one sandbox runs
 * all of them.
 */
package com.elvaria.companion

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.widget.Button
import com.elvaria.companion.stubs.InviteServer
import com.elvaria.companion.stubs.ModelServer
import com.elvaria.companion.ui.WizardActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WizardTest {
    @get:org.junit.Rule val tmp = org.junit.rules.TemporaryFolder()

    /**
     * Waits for any library sync left by an earlier test, then clears the shared caches, so no
     * test sees another's settings or index.
     */
    @org.junit.Before fun reset() = resetAppSingletons()

    private fun wizard(): WizardActivity = Robolectric.buildActivity(WizardActivity::class.java).setup().get()

    /**
     * Throws AssertionError, not false, if no visible "Далее" exists.
     */
    private fun WizardActivity.nextEnabled() = (viewWithText("Далее") as Button).isEnabled

    @Test
    fun booksOnPhoneThroughOwnFolderBrowser() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // Marks all-files access as allowed for this app, and the next line registers external
        // storage, so the Download folder written below can be browsed.
        shadowOf(app.getSystemService(android.app.AppOpsManager::class.java)).setMode(
            android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, android.app.AppOpsManager.MODE_ALLOWED)
        org.robolectric.shadows.ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().path)
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        Fixtures.twoBooks(File(downloads, "Books"))
        val w = wizard()
        w.click("На телефоне")
        w.click("Проверить")
        // Checking before any folder is chosen must refuse with a dialog.
        assertEquals("Сначала выберите папку с книгами", dialogMessage())
        w.click("Выбрать папку с книгами")
        val folders = latestDialog()!!
        // Picks the row at position 1 in the folder dialog, then confirms with the positive button
        // of the dialog that is latest at that point.
        folders.listView.performItemClick(null, 1, 0)
        latestDialog()!!.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // A condition that is already true makes idleUntil drain the main looper exactly once.
        idleUntil { true }
        assertTrue(w.texts().any { it.startsWith("Папка: ") && it.endsWith("Download/Books") })
        w.click("Проверить")
        // The scan may run off the main thread, so this waits up to the default 10 s. The first
        // argument is the failure message.
        assertTrue(w.texts().toString(), idleUntil { "Нашёл 2 книги" in w.texts() })
        assertTrue(w.nextEnabled())
    }

    @Test
    fun booksOnPhoneThroughSystemPicker() {
        val tree = Fixtures.documentsTree(Fixtures.twoBooks(File(org.robolectric.RuntimeEnvironment.getApplication().cacheDir, "picked")))
        val w = wizard()
        w.click("На телефоне")
        w.click("Без доступа ко всем файлам (системный выбор)")
        // The picker must be started for a result with ACTION_OPEN_DOCUMENT_TREE. The test then
        // answers it with RESULT_OK and a tree Uri built over the fixture books.
        val request = shadowOf(w).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        shadowOf(w).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(tree))
        w.click("Проверить")
        assertTrue(w.texts().toString(), idleUntil { "Нашёл 2 книги" in w.texts() })
    }

    /** A WebDAV folder with books and a Moon+ sync folder holding a .po file. */
    private fun davRoot(): File = tmp.newFolder("dav").apply {
        Fixtures.twoBooks(File(this, "BOOKS"))
        File(this, "Apps/Books/.Moon+/Cache").mkdirs()
        // The .po file sits in Apps/Books/.Moon+/Cache, which the folder search is expected to
        // report.
        File(this, "Apps/Books/.Moon+/Cache/sea.fb2.po").writeText("1*0@0#0:5.0%")
    }

    /**
     * Fills the three labeled fields. The password can be overridden to provoke a login failure.
     */
    private fun WizardActivity.fillDav(dav: Rclone, password: String = dav.password) {
        type("Адрес WebDAV", dav.url)
        type("Логин", dav.user)
        type("Пароль", password)
    }

    @Test
    fun booksOnWebDavAndMoonSyncFolder() = Rclone(davRoot()).use { dav ->
        val w = wizard()
        // With no address typed, the check must refuse locally.
        w.click("Проверить")
        assertEquals("Укажите адрес WebDAV", dialogMessage())
        w.fillDav(dav, password = "wrong-pass")
        w.click("Проверить")
        assertTrue("${dialogMessage()}", idleUntil { dialogMessage()?.contains("неверный логин или пароль") == true })
        w.fillDav(dav)
        w.click("Проверить")
        assertTrue(w.texts().toString(), idleUntil { "Нашёл 2 книги" in w.texts() })
        w.click("Далее")
        w.click("ReadEra")
        assertTrue(w.texts().any { it.startsWith("Выделите слово или строку → «Поделиться»") })
        w.click("Moon+ Reader")
        // Cleared first, so the value awaited below can only come from the search.
        w.type("Папка синхронизации Moon+", "")
        w.click("Найти папку")
        assertTrue(idleUntil { (w.field("Папка синхронизации Moon+") as android.widget.EditText).text.toString() == "Apps/Books/.Moon+/Cache" })
        // With the sync folder gone, the next search must fail. Its message lists the candidate
        // paths it tried.
        File(tmp.root, "dav/Apps").deleteRecursively()
        w.click("Найти папку")
        assertTrue(idleUntil { dialogMessage()?.startsWith("Не нашёл папку Moon+") == true })
        assertTrue(dialogMessage()!!.contains("Books/.Moon+/Cache, .Moon+/Cache"))
        // Closed while the check waits for the server: the cancelled check shows nothing.
        val answer = java.util.concurrent.CountDownLatch(1)
        // Port 0 lets the system choose a free port, which is read back for the address typed
        // below.
        val held = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
        held.createContext("/") { ex ->
            answer.await()
            val body = "<?xml version=\"1.0\"?><d:multistatus xmlns:d=\"DAV:\"/>".toByteArray()
            // 207 with an empty multistatus is a valid listing that has no entries.
            ex.sendResponseHeaders(207, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        held.start()
        // Forgets dialogs from the steps above, so any dialog seen afterwards comes from the
        // closed screen.
        org.robolectric.shadows.ShadowAlertDialog.reset()
        val closing = Robolectric.buildActivity(WizardActivity::class.java).setup()
        closing.get().type("Адрес WebDAV", "http://127.0.0.1:${held.address.port}/")
        closing.get().click("Проверить")
        closing.pause().stop().destroy()
        answer.countDown()
        // Waits up to 2 s for a dialog that must not appear.
        idleUntil(2_000) { dialogMessage() != null }
        held.stop(0)
        assertEquals(null, dialogMessage())
    }

    /**
     * Reaches the AI step (step 3 of 4) through the system picker, the check, and "Далее" on the
     * books step and then on the reader step.
     */
    private fun toAiStep(w: WizardActivity) {
        val tree = Fixtures.documentsTree(Fixtures.twoBooks(tmp.newFolder("books")))
        w.click("На телефоне")
        w.click("Без доступа ко всем файлам (системный выбор)")
        shadowOf(w).receiveResult(shadowOf(w).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(tree))
        w.click("Проверить")
        idleUntil { "Нашёл 2 книги" in w.texts() }
        w.click("Далее")
        w.click("Далее")
    }

    @Test
    fun ownKeyForCustomUrlListsPicksAndChecksModel() = ModelServer().use { model ->
        val w = wizard()
        toAiStep(w)
        ((w.field("Провайдер") as android.view.ViewGroup).getChildAt(0) as android.widget.Spinner).setSelection(3)
        // Choosing provider entry 3 is expected to reveal the "Адрес API" field. The wait lets the
        // layout update.
        idleUntil { w.texts().contains("Адрес API") }
        w.type("Адрес API", model.baseUrl)
        // "Далее" stays disabled until a key is typed.
        assertTrue(!w.nextEnabled())
        w.type("Ключ", "sk-test")
        assertTrue(w.nextEnabled())
        w.click("Список моделей")
        // The model list is fetched from the stub server, so this waits for its dialog.
        assertTrue(idleUntil { latestDialog()?.isShowing == true })
        val picker = latestDialog()!!
        val search = first<android.widget.EditText>(picker.window!!.decorView)!!
        // Typing "large" in the dialog's search field must narrow the list to the single row
        // "stub-large".
        search.setText("large")
        val list = first<android.widget.ListView>(picker.window!!.decorView)!!
        assertEquals(1, list.adapter.count)
        list.performItemClick(null, 0, 0)
        idleUntil { true }
        assertEquals("stub-large", (w.field("Модель") as android.widget.EditText).text.toString())
        w.click("Проверить")
        assertTrue(idleUntil { latestToast() != null })
        // A successful check reports with a toast containing "ок".
        assertTrue(latestToast()!!.contains("ок"))
        w.click("Далее")
        assertTrue("Как пользоваться" in w.texts())
    }

    @Test
    fun inviteCodeAndTrialAreRefusedByTheLicenceServer() = InviteServer().use { invite ->
        System.setProperty(com.elvaria.companion.ai.InviteClient.URL_PROPERTY, invite.baseUrl)
        val w = wizard()
        toAiStep(w)
        w.click("Активировать")
        assertEquals("Введите код приглашения", dialogMessage())
        w.type("Код", "sch-abcd-1234")
        w.click("Активировать")
        // The code typed as "sch-abcd-1234" appears as "SCH-ABCD-1234" in the refusal, so it is
        // upper-cased before use.
        assertTrue(idleUntil { dialogMessage() == "Код приглашения SCH-ABCD-1234 не найден" })
        assertTrue(!w.nextEnabled())
        // Two presses must give the two trial refusals in this order. After the second, the trial
        // button must disappear.
        w.click("Попробовать бесплатно")
        assertTrue(idleUntil { dialogMessage() == "Пробный доступ сейчас не выдаётся" })
        w.click("Попробовать бесплатно")
        assertTrue(idleUntil { dialogMessage() == "Пробный доступ на этом устройстве уже использован" })
        assertTrue(idleUntil { "Попробовать бесплатно" !in w.texts() })
    }

    @Test
    fun doneSavesStartsTheLibrarySyncAndOpensSettings() {
        val w = wizard()
        toAiStep(w)
        ((w.field("Провайдер") as android.view.ViewGroup).getChildAt(0) as android.widget.Spinner).setSelection(2)
        // Drains the looper after choosing provider entry 2, which must store the OpenRouter
        // address checked below.
        idleUntil { true }
        w.type("Ключ", "sk-or")
        w.click("Далее")
        w.click("Готово")
        // "Готово" must already have saved the settings, with wizardDone set, before the settings
        // screen starts.
        val saved = repository().load()
        assertTrue(saved.wizardDone)
        assertEquals("https://openrouter.ai/api/v1", saved.activeProfile?.baseUrl)
        assertEquals(com.elvaria.companion.ui.SettingsActivity::class.java.name, shadowOf(w).nextStartedActivity.component?.className)
        val index = com.elvaria.companion.library.SqliteLibraryIndex.shared(w)
        // The library sync started on finishing must index both fixture books, read from the
        // shared index.
        assertTrue(idleUntil { index.books().size == 2 })
    }

    @Test
    fun skipSavesWithoutProfileAndRotationKeepsStepAndFields() {
        // The controller is kept so that the activity can be recreated like a configuration
        // change.
        val controller = Robolectric.buildActivity(WizardActivity::class.java).setup()
        var w = controller.get()
        toAiStep(w)
        w.type("Код", "SCH-KEEP-0001")
        controller.recreate()
        w = controller.get()
        // After recreation the wizard must come back on the AI step, not on step 1.
        assertTrue("Помощник ИИ" in w.texts() && "Шаг 3 из 4" in w.texts())
        w.click("Назад"); w.click("Назад")
        // Going back twice reaches the books step, which must still show the chosen folder.
        assertTrue(w.texts().any { it.startsWith("Папка: ") })
        w.click("Пропустить")
        val saved = repository().load()
        // Skipping marks the wizard done but saves no AI profile.
        assertTrue(saved.wizardDone && saved.profiles.isEmpty())
        assertEquals(com.elvaria.companion.ui.SettingsActivity::class.java.name, shadowOf(w).nextStartedActivity.component?.className)
    }
}
