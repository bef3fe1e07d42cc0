package com.elvaria.companion

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** Texts of the visible TextViews (buttons included) under [root], in layout order. */
fun visibleTexts(root: View): List<String> {
    if (root.visibility != View.VISIBLE) return emptyList()
    val own = (root as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
    val children = (root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { visibleTexts(g.getChildAt(it)) } }
    return listOfNotNull(own) + children.orEmpty()
}

fun Activity.texts(): List<String> = visibleTexts(window.decorView)

/** Runs the main looper until [done] holds or [timeoutMs] passes (work may hop to IO threads). */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(20)
    }
}

/** The visible view whose text is exactly [text]. */
fun Activity.viewWithText(text: String): TextView = findText(window.decorView, text)
    ?: throw AssertionError("no view «$text» in ${texts()}")

private fun findText(root: View, text: String): TextView? {
    if (root.visibility != View.VISIBLE) return null
    if (root is TextView && root.text.toString() == text) return root
    return (root as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findText(g.getChildAt(it), text) } }
}

fun Activity.click(text: String) {
    viewWithText(text).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The field placed under the label [label] (the helpers' labeled layout). */
fun Activity.field(label: String): View = (viewWithText(label).parent as ViewGroup).getChildAt(1)

fun Activity.type(label: String, text: String) {
    (field(label) as android.widget.EditText).setText(text)
    shadowOf(Looper.getMainLooper()).idle()
}

fun latestDialog(): android.app.AlertDialog? =
    org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog?

fun dialogMessage(): String? = latestDialog()?.let { shadowOf(it).message?.toString() }

fun latestToast(): String? = org.robolectric.shadows.ShadowToast.getTextOfLatestToast()

/** True once no library sync runs (the service is process-wide, so an earlier test's may still). */
fun libraryIdle(): Boolean = !(com.elvaria.companion.library.LibraryService::class.java.getDeclaredField("running")
    .apply { isAccessible = true }.get(com.elvaria.companion.library.LibraryService) as java.util.concurrent.atomic.AtomicBoolean).get()

/** Drops the process-wide caches the app keeps (one Robolectric sandbox runs many tests). */
fun resetAppSingletons() {
    idleUntil(30_000) { libraryIdle() }
    fun clear(owner: Any, vararg names: String) = names.forEach { n ->
        owner.javaClass.getDeclaredField(n).apply { isAccessible = true }.set(owner, null)
    }
    clear(com.elvaria.companion.ui.PipelineProvider, "cached", "cachedFor", "cachedLog", "cachedSpend",
        "cachedSelection", "cachedSelectionFor", "cachedSessions")
    com.elvaria.companion.library.SqliteLibraryIndex::class.java.getDeclaredField("shared")
        .apply { isAccessible = true }.set(null, null)
    Class.forName("com.elvaria.companion.ui.SaveQuoteActivity").getDeclaredField("cachedRepository")
        .apply { isAccessible = true }.set(null, null)
}

/** Settings as the app stores them, in this test's application. */
fun repository() = com.elvaria.companion.settings.SettingsRepository(
    com.elvaria.companion.settings.EncryptedStore(org.robolectric.RuntimeEnvironment.getApplication()))

/** The first view of type [T] under [root]. */
inline fun <reified T : View> first(root: View): T? = all(root).firstNotNullOfOrNull { it as? T }

/** [root] and every view under it, depth first. */
fun all(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

/** The first sentence of [Fixtures.paragraph]. */
fun sentence(chapter: Int, n: Int) = Fixtures.paragraph(chapter, n).substringBefore(" Они")

/** «Сохранить цитату» on [text] with [note], through its screen; returns the toast. */
fun saveQuote(text: String, note: String = ""): String {
    org.robolectric.shadows.ShadowToast.reset()
    val app = org.robolectric.RuntimeEnvironment.getApplication()
    val intent = android.content.Intent(app, com.elvaria.companion.ui.SaveQuoteActivity::class.java)
        .setAction(android.content.Intent.ACTION_PROCESS_TEXT).setType("text/plain")
        .putExtra(android.content.Intent.EXTRA_PROCESS_TEXT, text)
    val a = org.robolectric.Robolectric.buildActivity(com.elvaria.companion.ui.SaveQuoteActivity::class.java, intent).setup().get()
    if (!idleUntil(20_000) { a.viewWithText("Сохранить").isEnabled }) throw AssertionError(a.texts().toString())
    first<android.widget.EditText>(a.window.decorView)!!.setText(note)
    a.click("Сохранить")
    if (!idleUntil(20_000) { latestToast() != null }) throw AssertionError("no toast")
    return latestToast()!!
}
