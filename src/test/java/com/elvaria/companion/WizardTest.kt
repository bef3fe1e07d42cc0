package com.elvaria.companion

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.widget.Button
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
    private fun wizard(): WizardActivity = Robolectric.buildActivity(WizardActivity::class.java).setup().get()

    private fun WizardActivity.nextEnabled() = (viewWithText("Далее") as Button).isEnabled

    @Test
    fun booksOnPhoneThroughOwnFolderBrowser() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(android.app.AppOpsManager::class.java)).setMode(
            android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, android.app.AppOpsManager.MODE_ALLOWED)
        org.robolectric.shadows.ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().path)
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        Fixtures.twoBooks(File(downloads, "Books"))
        val w = wizard()
        w.click("На телефоне")
        w.click("Проверить")
        assertEquals("Сначала выберите папку с книгами", dialogMessage())
        w.click("Выбрать папку с книгами")
        val folders = latestDialog()!!
        folders.listView.performItemClick(null, 1, 0)
        latestDialog()!!.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { true }
        assertTrue(w.texts().any { it.startsWith("Папка: ") && it.endsWith("Download/Books") })
        w.click("Проверить")
        assertTrue(w.texts().toString(), idleUntil { "Нашёл 2 книги" in w.texts() })
        assertTrue(w.nextEnabled())
    }

    @Test
    fun booksOnPhoneThroughSystemPicker() {
        val tree = Fixtures.documentsTree(Fixtures.twoBooks(File(org.robolectric.RuntimeEnvironment.getApplication().cacheDir, "picked")))
        val w = wizard()
        w.click("На телефоне")
        w.click("Без доступа ко всем файлам (системный выбор)")
        val request = shadowOf(w).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        shadowOf(w).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(tree))
        w.click("Проверить")
        assertTrue(w.texts().toString(), idleUntil { "Нашёл 2 книги" in w.texts() })
    }
}
