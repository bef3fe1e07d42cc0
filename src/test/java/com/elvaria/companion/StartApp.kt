package com.elvaria.companion

import android.content.Intent
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host, Robolectric: the launcher activity (and the screen it hands on to),
 * or, with -Dtext=…, the selection entry -Dentry=assist|quote with ACTION_PROCESS_TEXT.
 * Prints the texts the screen shows. Run: mvn -q test -Dtest=StartApp [-Dtext=… -Dentry=quote]
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val text = System.getProperty("text")
        val intent = if (text == null) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        } else {
            Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, text)
        }
        val info = app.packageManager.queryIntentActivities(intent, 0).first {
            text == null || it.activityInfo.name.endsWith(if (System.getProperty("entry") == "quote") "SaveQuoteActivity" else "AssistActivity")
        }
        var activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(android.app.Activity::class.java),
            intent.setClassName(app, info.activityInfo.name)).setup().get()
        // A screen that hands on to another (settings → wizard) is followed once.
        shadowOf(activity).nextStartedActivity?.takeIf { activity.isFinishing }?.let { next ->
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(android.app.Activity::class.java), next).setup().get()
        }
        idleUntil(System.getProperty("wait", "3000").toLong()) { false }
        shadowOf(Looper.getMainLooper()).idle()
        println("== ${activity.javaClass.simpleName}")
        activity.texts().forEach { println(it) }
    }
}
