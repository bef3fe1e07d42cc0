/*
 * Builds a WebDAV client from the stored DAV settings and returns findMoonCache's result for it,
 * which may be null.
 */
package com.elvaria.companion.ui

import com.elvaria.companion.dav.DavApi
import com.elvaria.companion.dav.WebDavClient
import com.elvaria.companion.settings.Http
import com.elvaria.companion.settings.Settings

internal suspend fun detectCache(s: Settings): String? {
    val api: DavApi = WebDavClient(Http.client, s.dav)
    return findMoonCache(api)
}
