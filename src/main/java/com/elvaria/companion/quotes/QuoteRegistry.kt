/*
 * Keeps the list of quote-file records in memory and stores it as JSON in one file. Each public
 * method that changes the list first reloads it from disk, edits it, then writes the whole list
 * back. all() only sorts the copy loaded last. Methods are @Synchronized on the instance, so calls
 * on one registry never interleave.
 */
package com.elvaria.companion.quotes

import com.elvaria.companion.source.BookRef
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Реестр файлов цитат — список книг, у которых они есть. Хранится в JSON-файле.
 */
class QuoteRegistry(private val file: File) {

    private val items = mutableListOf<QuoteFileRef>()

    init {
        load()
    }

    /** Все записи, новые сверху. */
    @Synchronized
    fun all(): List<QuoteFileRef> = items.sortedByDescending { it.updatedMs }

    /** Добавляет запись или заменяет запись с тем же ключом. */
    @Synchronized
    fun record(ref: QuoteFileRef) {
        // Reloading first applies the change to the file's current contents, not to a list read
        // earlier.
        load()
        val i = items.indexOfFirst { it.key == ref.key }
        if (i < 0) items.add(ref) else items[i] = ref
        save()
    }

    /**
     * Сливает найденные файлы с реестром: новые добавляются, у известных
     * обновляются название книги и число цитат.
     */
    @Synchronized
    fun merge(scanned: List<QuoteFileRef>) {
        load()
        for (ref in scanned) {
            val i = items.indexOfFirst { it.key == ref.key }
            if (i < 0) {
                items.add(ref)
            } else {
                // Only the title and count come from the scan. The anchor, fileName and updatedMs
                // keep their registered values, so a merge does not reorder all().
                items[i] = items[i].copy(bookTitle = ref.bookTitle, quoteCount = ref.quoteCount)
            }
        }
        save()
    }

    /** Убирает запись с таким ключом. */
    @Synchronized
    fun remove(key: String) {
        load()
        // Saves only when something was removed, so an unknown key leaves the file untouched.
        if (items.removeAll { it.key == key }) save()
    }

    private fun load() {
        items.clear()
        try {
            if (!file.exists()) return
            val raw = file.readText()
            if (raw.isBlank()) return
            val doc = raw.trim()
            // Принимаем и корневой массив, и объект с массивом под ключом.
            val array = if (doc.startsWith("[")) {
                JSONArray(doc)
            } else {
                // An object without a "files" array gives an empty registry.
                JSONObject(doc).optJSONArray(KEY) ?: return
            }
            for (i in 0 until array.length()) {
                val o = array.optJSONObject(i) ?: continue
                // Skips entries that are not objects or have no "anchor" object. Other missing
                // fields take the opt defaults: "" for strings, 0 for numbers.
                val a = o.optJSONObject("anchor") ?: continue
                items += QuoteFileRef(
                    anchor = BookRef(
                        id = a.optString("id"),
                        parentId = a.optString("parentId"),
                        name = a.optString("name"),
                        size = a.optLong("size"),
                        lastModifiedMs = a.optLong("lastModifiedMs"),
                    ),
                    fileName = o.optString("fileName"),
                    bookTitle = o.optString("bookTitle"),
                    quoteCount = o.optInt("quoteCount"),
                    updatedMs = o.optLong("updatedMs"),
                )
            }
        } catch (e: Exception) {
            // Malformed JSON or any other failure drops entries already read, so a load yields
            // either the whole list or nothing.
            items.clear()
        }
    }

    private fun save() {
        val dir = file.parentFile
        val arr = JSONArray()
        for (it in items) {
            arr.put(
                JSONObject()
                    .put(
                        "anchor",
                        JSONObject()
                            .put("id", it.anchor.id)
                            .put("parentId", it.anchor.parentId)
                            .put("name", it.anchor.name)
                            .put("size", it.anchor.size)
                            .put("lastModifiedMs", it.anchor.lastModifiedMs),
                    )
                    .put("fileName", it.fileName)
                    .put("bookTitle", it.bookTitle)
                    .put("quoteCount", it.quoteCount)
                    .put("updatedMs", it.updatedMs),
            )
        }
        val data = JSONObject().put(KEY, arr).toString(2)
        if (dir == null) {
            file.writeText(data)
            return
        }
        // Пишем во временный файл и переименовываем; если не вышло — пишем напрямую.
        dir.mkdirs()
        // The temp file is created in the target's directory so the rename stays within one
        // directory. If it cannot be created, the code writes straight to the file.
        val tmp = runCatching { File.createTempFile(file.name + ".", TEMP_SUFFIX, dir) }
            .getOrNull()
        if (tmp == null) {
            file.writeText(data)
            return
        }
        try {
            tmp.writeText(data)
            // If the rename fails, the same data goes directly into the file. The finally block
            // removes the temp file only if it is still there.
            if (!tmp.renameTo(file)) file.writeText(data)
        } finally {
            tmp.delete()
        }
    }

    companion object {
        private const val KEY = "files"
        const val FILE_NAME = "quote-files.json"
        private const val TEMP_SUFFIX = ".tmp"
    }
}
