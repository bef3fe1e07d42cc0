/*
 * Keeps a persistent SQLite index of books and their paragraphs so that a text selection can be
 * traced to the books most likely to contain it. put replaces a book's metadata row and writes one
 * paras row plus one paras_fts row per non-empty normalized paragraph, with both rows sharing a
 * rowid. candidates turns a selection into a phrase with ftsPhrase, matches it against paras_fts,
 * joins back to paras and ranks books by how many paragraphs matched. isFresh lets callers skip
 * re-indexing when the stored size and mtime still match the BookRef, and shared hands out a
 * single process-wide instance.
 */
package com.elvaria.companion.library

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.elvaria.companion.book.Book
import com.elvaria.companion.position.SelectionMatcher
import com.elvaria.companion.source.BookRef

/** SQLite-backed library index with an FTS4 paragraph table (unicode61 tokenizer when available). */
class SqliteLibraryIndex(context: Context) : LibraryIndex {

    /**
     * Any version change goes through onUpgrade, which drops all three tables and recreates them,
     * so raising DB_VERSION discards the whole index rather than migrating it.
     */
    private class DbHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE books(id TEXT PRIMARY KEY, parent_id TEXT, name TEXT, size INTEGER, mtime INTEGER, title TEXT, series TEXT, series_number INTEGER)")
            // put never writes the text column here; the searchable text lives only in paras_fts,
            // and paras supplies book_id, section and paragraph for the row with the same rowid.
            db.execSQL("CREATE TABLE paras(rowid INTEGER PRIMARY KEY, book_id TEXT, section INTEGER, paragraph INTEGER, text TEXT)")
            // The unicode61 tokenizer may be missing from the device's SQLite build; the fallback
            // uses FTS4's default simple tokenizer.
            try {
                db.execSQL("CREATE VIRTUAL TABLE paras_fts USING fts4(text, tokenize=unicode61)")
            } catch (e: Exception) {
                Log.w("LibraryIndex", "FTS unicode61 failed, creating without tokenizer: ${e.message}", e)
                db.execSQL("CREATE VIRTUAL TABLE paras_fts USING fts4(text)")
            }
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL("DROP TABLE IF EXISTS paras_fts")
            db.execSQL("DROP TABLE IF EXISTS paras")
            db.execSQL("DROP TABLE IF EXISTS books")
            onCreate(db)
        }

        companion object {
            const val DB_NAME = "library-index.db"
            const val DB_VERSION = 3
        }
    }

    private val dbHelper = DbHelper(context.applicationContext)

    /**
     * Loads every row into memory; a NULL series becomes an empty string and a NULL series_number
     * stays null, because getInt on NULL would give 0.
     */
    override fun books(): List<IndexedBook> {
        val db = dbHelper.readableDatabase
        val books = mutableListOf<IndexedBook>()
        db.query("books", null, null, null, null, null, null).use { cursor ->
            val idIndex = cursor.getColumnIndexOrThrow("id")
            val parentIdIndex = cursor.getColumnIndexOrThrow("parent_id")
            val nameIndex = cursor.getColumnIndexOrThrow("name")
            val sizeIndex = cursor.getColumnIndexOrThrow("size")
            val mtimeIndex = cursor.getColumnIndexOrThrow("mtime")
            val titleIndex = cursor.getColumnIndexOrThrow("title")
            val seriesIndex = cursor.getColumnIndexOrThrow("series")
            val seriesNumberIndex = cursor.getColumnIndexOrThrow("series_number")
            while (cursor.moveToNext()) {
                books += IndexedBook(
                    id = cursor.getString(idIndex),
                    parentId = cursor.getString(parentIdIndex),
                    name = cursor.getString(nameIndex),
                    size = cursor.getLong(sizeIndex),
                    lastModifiedMs = cursor.getLong(mtimeIndex),
                    title = cursor.getString(titleIndex),
                    series = cursor.getString(seriesIndex) ?: "",
                    seriesNumber = if (cursor.isNull(seriesNumberIndex)) null else cursor.getInt(seriesNumberIndex),
                )
            }
        }
        return books
    }

    /**
     * Maps columns the same way as books(); id is the primary key, so at most one row matches, and
     * null is returned when none does.
     */
    override fun book(id: String): IndexedBook? {
        val db = dbHelper.readableDatabase
        db.query("books", null, "id=?", arrayOf(id), null, null, null).use { cursor ->
            if (!cursor.moveToFirst()) return null
            val idIndex = cursor.getColumnIndexOrThrow("id")
            val parentIdIndex = cursor.getColumnIndexOrThrow("parent_id")
            val nameIndex = cursor.getColumnIndexOrThrow("name")
            val sizeIndex = cursor.getColumnIndexOrThrow("size")
            val mtimeIndex = cursor.getColumnIndexOrThrow("mtime")
            val titleIndex = cursor.getColumnIndexOrThrow("title")
            val seriesIndex = cursor.getColumnIndexOrThrow("series")
            val seriesNumberIndex = cursor.getColumnIndexOrThrow("series_number")
            return IndexedBook(
                id = cursor.getString(idIndex),
                parentId = cursor.getString(parentIdIndex),
                name = cursor.getString(nameIndex),
                size = cursor.getLong(sizeIndex),
                lastModifiedMs = cursor.getLong(mtimeIndex),
                title = cursor.getString(titleIndex),
                series = cursor.getString(seriesIndex) ?: "",
                seriesNumber = if (cursor.isNull(seriesNumberIndex)) null else cursor.getInt(seriesNumberIndex),
            )
        }
    }

    /**
     * A book counts as fresh only when it is indexed and both size and mtime equal the ref's
     * values; a missing row or any difference returns false.
     */
    override fun isFresh(ref: BookRef): Boolean {
        val db = dbHelper.readableDatabase
        db.query(
            "books",
            arrayOf("size", "mtime"),
            "id=?",
            arrayOf(ref.id),
            null,
            null,
            null,
        ).use { cursor ->
            if (!cursor.moveToFirst()) return false
            val sizeIndex = cursor.getColumnIndexOrThrow("size")
            val mtimeIndex = cursor.getColumnIndexOrThrow("mtime")
            val size = cursor.getLong(sizeIndex)
            val mtime = cursor.getLong(mtimeIndex)
            return size == ref.size && mtime == ref.lastModifiedMs
        }
    }

    override fun put(ref: BookRef, book: Book) {
        val db = dbHelper.writableDatabase
        // Without setTransactionSuccessful, endTransaction rolls back, so a failure part way
        // leaves the previous rows for this book in place.
        db.beginTransaction()
        try {
            // FTS rows are located through a subquery on paras, so they must be deleted before the
            // paras rows or they could no longer be found.
            db.delete("paras_fts", "rowid IN (SELECT rowid FROM paras WHERE book_id = ?)", arrayOf(ref.id))
            db.delete("paras", "book_id=?", arrayOf(ref.id))
            db.delete("books", "id=?", arrayOf(ref.id))
            db.insert(
                "books",
                null,
                ContentValues().apply {
                    put("id", ref.id)
                    put("parent_id", ref.parentId)
                    put("name", ref.name)
                    put("size", ref.size)
                    put("mtime", ref.lastModifiedMs)
                    put("title", book.meta.title)
                    put("series", book.meta.series)
                    if (book.meta.seriesNumber == null) putNull("series_number")
                    else put("series_number", book.meta.seriesNumber)
                },
            )
            // si and pi count skipped paragraphs too, so stored positions index book.sections
            // directly; for paragraphs ["", "Hello"] a single row with paragraph=1 is stored.
            book.sections.forEachIndexed { si, section ->
                section.paragraphs.forEachIndexed { pi, para ->
                    val normalized = SelectionMatcher.normalizeForMatch(para)
                    // Returns from the inner lambda only, skipping just this paragraph.
                    if (normalized.isEmpty()) return@forEachIndexed
                    val rowid = db.insert(
                        "paras",
                        null,
                        ContentValues().apply {
                            put("book_id", ref.id)
                            put("section", si)
                            put("paragraph", pi)
                        },
                    )
                    db.insert("paras_fts", null, ContentValues().apply {
                        // Reusing the paras rowid is what lets candidates join paras_fts back to
                        // paras.
                        put("rowid", rowid)
                        put("text", normalized)
                    })
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Runs without a transaction; paras_fts is again cleared before paras because its rows are
     * found through paras.
     */
    override fun remove(bookId: String) {
        val db = dbHelper.writableDatabase
        db.delete("books", "id=?", arrayOf(bookId))
        db.delete("paras_fts", "rowid IN (SELECT rowid FROM paras WHERE book_id = ?)", arrayOf(bookId))
        db.delete("paras", "book_id=?", arrayOf(bookId))
    }

    /**
     * Gives an empty list when the selection holds no letters or digits; otherwise book ids
     * ordered by matching paragraph count, highest first, at most limit. A failed query is logged,
     * and only the ids collected before the failure are returned.
     */
    override fun candidates(selection: String, limit: Int): List<String> {
        val phrase = ftsPhrase(selection) ?: return emptyList()
        val db = dbHelper.readableDatabase
        val ids = mutableListOf<String>()
        try {
            db.rawQuery(
                "SELECT p.book_id, count(*) AS c FROM paras_fts f JOIN paras p ON p.rowid = f.rowid " +
                    "WHERE paras_fts MATCH ? GROUP BY p.book_id ORDER BY c DESC LIMIT ?",
                arrayOf(phrase, limit.toString()),
            ).use { cursor ->
                val bookIdIndex = cursor.getColumnIndexOrThrow("book_id")
                while (cursor.moveToNext()) {
                    ids += cursor.getString(bookIdIndex)
                }
            }
        } catch (e: Exception) {
            Log.w("LibraryIndex", "FTS query failed: ${e.message}", e)
        }
        return ids
    }

    /**
     * Compares series ignoring case and surrounding spaces, and keeps only books with a number
     * strictly below number. For series " Saga " and number 3, stored "saga" books 1, 2 and 4 give
     * 1 then 2.
     */
    override fun earlierInSeries(series: String, number: Int): List<IndexedBook> {
        val target = series.trim().lowercase()
        if (target.isEmpty()) return emptyList()
        return books()
            .filter {
                it.series.trim().lowercase() == target &&
                    it.seriesNumber != null &&
                    it.seriesNumber < number
            }
            .sortedBy { it.seriesNumber }
    }

    /**
     * Deletes in the same order as remove.
     */
    override fun clear() {
        val db = dbHelper.writableDatabase
        db.execSQL("DELETE FROM paras_fts")
        db.execSQL("DELETE FROM paras")
        db.execSQL("DELETE FROM books")
    }

    companion object {
        @Volatile
        private var shared: SqliteLibraryIndex? = null

        /**
         * The unsynchronized read is the fast path once the instance exists; the re-check inside
         * the lock ensures concurrent first calls create only one instance.
         */
        fun shared(context: Context): SqliteLibraryIndex {
            shared?.let { return it }
            return synchronized(this) {
                shared ?: SqliteLibraryIndex(context.applicationContext).also { shared = it }
            }
        }
    }
}

/**
 * Builds an FTS4 phrase query: the first ≤ 8 words, space-separated, wrapped in one pair of double quotes.
 */
fun ftsPhrase(selection: String): String? {
    // Uses the same normalization as put applies to paragraphs, so query words line up with
    // indexed text.
    val norm = SelectionMatcher.normalizeForMatch(selection)
    // Splitting on any run of characters that are neither letters nor digits drops quotes and
    // punctuation, so no double quote can end up inside the phrase; "one, two--three" yields one,
    // two, three.
    val words = norm.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.take(8)
    if (words.isEmpty()) return null
    // With nine words, only the first eight appear, joined by spaces inside a single pair of
    // quotes.
    return "\"" + words.joinToString(" ") + "\""
}
