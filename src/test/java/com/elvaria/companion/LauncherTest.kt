/*
 * Checks first launch. The only launcher activity must be SettingsActivity, which, for a user with
 * nothing saved, starts WizardActivity and finishes itself. The wizard, opened from that intent,
 * must show its first step.
 */
package com.elvaria.companion

import android.content.Intent
import com.elvaria.companion.ui.SettingsActivity
import com.elvaria.companion.ui.WizardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    @Test
    fun newUserIsSentFromLauncherToWizardFirstStep() {
        val app = RuntimeEnvironment.getApplication()
        // single() fails the test unless the manifest declares exactly one launcher activity for
        // this package.
        val launcher = app.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0,
        ).single()
        assertEquals(SettingsActivity::class.java.name, launcher.activityInfo.name)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val next = shadowOf(settings).nextStartedActivity
        assertEquals(WizardActivity::class.java.name, next.component?.className)
        assertTrue(settings.isFinishing)
        // The wizard is built from the started intent, so it receives whatever extras
        // SettingsActivity put on it.
        val wizard = Robolectric.buildActivity(WizardActivity::class.java, next).setup().get()
        val texts = wizard.texts()
        assertTrue(texts.toString(), "Шаг 1 из 4" in texts && "Где ваши книги" in texts && "Проверить" in texts)
    }
}
