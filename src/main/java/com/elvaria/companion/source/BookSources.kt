package com.elvaria.companion.source

import android.content.Context
import android.net.Uri
import com.elvaria.companion.dav.WebDavClient
import com.elvaria.companion.settings.BooksSourceType
import com.elvaria.companion.settings.Http
import com.elvaria.companion.settings.Settings
import java.io.File

private const val BOOKS_DIR = "books"

/**
 * Собирает BookSource под текущий источник книг, обёрнутый в [CachingBookSource] (кэш
 * в `filesDir/books`). WEBDAV → [WebDavSource] по booksPath; LOCAL → [FileFolderSource]
 * для `file://`, иначе [LocalFolderSource].
 */
fun bookSource(context: Context, settings: Settings): BookSource {
    // Uses the application context so the source and cache do not hold on to an Activity.
    val app = context.applicationContext
    val inner: BookSource = when (settings.booksSource) {
        BooksSourceType.WEBDAV -> WebDavSource(WebDavClient(Http.client, settings.dav), settings.booksPath)
        BooksSourceType.LOCAL -> {
            val uri = Uri.parse(settings.localBooksUri)
            // Only file URIs are read through java.io.File. Every other scheme goes through
            // LocalFolderSource with the app context.
            if (uri.scheme == "file") {
                FileFolderSource(File(uri.path.orEmpty()))
            } else {
                LocalFolderSource(app, uri)
            }
        }
    }
    // The cache lives in app-private internal storage, and every source type shares the same
    // directory.
    return CachingBookSource(inner, File(app.filesDir, BOOKS_DIR))
}
