/*
 * Searches the configured WebDAV for the cache folder. A hit is stored on the activity, written
 * into the field and toasted; a miss or failure opens an alert.
 */
package com.elvaria.companion.ui

import android.widget.EditText
import com.elvaria.companion.dav.DavConfig
import com.elvaria.companion.dav.WebDavClient
import com.elvaria.companion.settings.Http
import java.util.concurrent.CancellationException

suspend fun findCache(activity: WizardActivity, dav: DavConfig, field: EditText) {
    try {
        val found = findMoonCache(WebDavClient(Http.client, dav))
        if (found == null) {
            alert(activity, activity.cacheNotFoundText())
        } else {
            activity.cachePath = found
            field.setText(found)
            activity.toast("Папка: $found")
        }
    } catch (e: Exception) {
        // Coroutine cancellation is rethrown rather than shown to the user as an error.
        if (e is CancellationException) throw e
        alert(activity, safeError(e, listOf(activity.davPassword)))
    }
}
