/*
 * Lets other apps read log files kept in a logs folder of the app cache. Writers put a file in the
 * folder returned by dir and share the URI from uriFor, which carries only the file name. openFile
 * and query map that last segment back to the same file through fileOf. A file outside dir, or in
 * a subfolder of it, never round-trips. insert, update and delete do nothing.
 */
package com.elvaria.companion.ui

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/**
 * Провайдер только для чтения: отдаёт файлы `<cacheDir>/logs/<name>` по `content://` URI.
 * Имя берётся из последнего сегмента URI и должно проходить [SAFE_NAME]; иначе — FileNotFoundException.
 */
class LogFileProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String = "text/plain"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Only the exact mode "r" passes; "rw", "w" and the like throw.
        if (mode != "r") throw SecurityException("Только чтение")
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Answers with a single row. A null projection means display name plus size, and any other
     * requested column gets null; for example, projection [DISPLAY_NAME] on app.log yields one row
     * holding "app.log".
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = fileOf(uri)
        val cols = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val row = cols.map {
            when (it) {
                OpenableColumns.DISPLAY_NAME -> file.name
                OpenableColumns.SIZE -> file.length()
                else -> null
            }
        }
        return MatrixCursor(cols, 1).apply { addRow(row.toTypedArray<Any?>()) }
    }

    /**
     * Write calls are no-ops: no URI is created and zero rows are reported.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    private fun fileOf(uri: Uri): File {
        // A missing segment becomes an empty name, which fails the 1–80 length of SAFE_NAME and
        // ends in FileNotFoundException.
        val name = uri.lastPathSegment ?: ""
        // SAFE_NAME admits no slash, so the name always resolves directly inside dir; ".." matches
        // the pattern but names a directory, which the isFile check below rejects.
        if (!SAFE_NAME.matches(name)) throw FileNotFoundException(name)
        val file = File(dir(requireNotNull(context)), name)
        if (!file.isFile) throw FileNotFoundException(name)
        return file
    }

    companion object {
        private const val DIR = "logs"

        /** Допустимые имена лог-файлов. */
        private val SAFE_NAME = Regex("[A-Za-z0-9._-]{1,80}")

        /** Авторитет провайдера. */
        val AUTHORITY: String get() = "ru.scholii.app.logs"

        /**
         * Same value that getType returns for every URI.
         */
        const val MIME = "text/plain"

        /**
         * Creates the folder if it is absent, so a caller can write into the returned directory
         * straight away.
         */
        fun dir(context: Context): File = File(context.cacheDir, DIR).apply { mkdirs() }

        /** `content://…/<name>` на лог-файл. */
        fun uriFor(file: File): Uri =
            Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(file.name).build()
    }
}
