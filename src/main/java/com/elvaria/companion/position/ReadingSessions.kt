/*
 * Keeps one reading mark per book id in memory and rewrites the whole JSON file after every
 * change. The constructor loads the file first, and record, pin and reset each save afterwards.
 * The current book is the mark with the largest updatedAt from the injected clock. record and pin
 * leave at most one mark pinned and evict the oldest mark once there are more than 50. record
 * never moves a book's saved point backwards, while pin resets it to the start.
 */
package com.elvaria.companion.position

import com.elvaria.companion.book.TextPoint
import com.elvaria.companion.source.BookRef
import java.io.File
import java.util.LinkedHashMap
import kotlin.io.readText
import kotlin.io.writeText
import org.json.JSONArray
import org.json.JSONObject

/** Все открывавшиеся книги — запоминаем, где остановился читатель в каждой.
 *  Текущая книга = та, чей mark обновлялся последним. */
class ReadingSessions(private val file: File, private val clock: () -> Long = System::currentTimeMillis) {
    private val marks = LinkedHashMap<String, BookMark>()

    init { load() }

    /**
     * Returns null when there are no marks. On equal updatedAt values, the first such mark in map
     * order wins.
     */
    fun current(): BookMark? = marks.values.maxByOrNull { it.updatedAt }

    fun markOf(bookId: String): BookMark? = marks[bookId]

    fun record(ref: BookRef, title: String, point: TextPoint) {
        // Никогда не пятимся: точка раньше уже сохранённой не принимается.
        val prev = marks[ref.id]
        // Example: saved 3:10, incoming 3:4 keeps 3:10, but updatedAt is still refreshed, so this
        // book becomes current anyway.
        val effective = if (prev != null && isBefore(point, prev.point)) prev.point else point
        unpinOthers(ref.id)
        // The pinned flag carries over from the previous mark of the same book. unpinOthers has
        // already left this id untouched.
        marks[ref.id] = BookMark(ref.id, ref.name, title, effective, clock(), prev?.pinned ?: false)
        // At most one entry is removed, so the map returns to 50 after each insert.
        if (marks.size > 50) marks.entries.minByOrNull { it.value.updatedAt }?.let { marks.remove(it.key) }
        save()
    }

    /** Закрепляет книгу явно. Позиция ещё не известна — ставится начало книги. */
    fun pin(ref: BookRef, title: String) {
        unpinOthers(ref.id)
        // Replaces any existing mark of this book, so its saved point is discarded.
        marks[ref.id] = BookMark(ref.id, ref.name, title, TextPoint(0, 0), clock(), pinned = true)
        if (marks.size > 50) {
            // The just-pinned id is excluded, so it can never be the evicted entry.
            marks.entries.filter { it.key != ref.id }.minByOrNull { it.value.updatedAt }
                ?.let { marks.remove(it.key) }
        }
        save()
    }

    /** Прикрепление книги — в единственном экземпляре: сняли со всех прочих. */
    private fun unpinOthers(exceptId: String) {
        // Iterates over a snapshot because values are replaced during the loop.
        for ((id, m) in marks.toList()) {
            if (id != exceptId && m.pinned) marks[id] = m.copy(pinned = false)
        }
    }

    /** Сброс: позиции всех книг забыты. */
    fun reset() { marks.clear(); save() }

    private fun load() {
        marks.clear()
        // Any failure, such as malformed JSON or a missing required field, drops every mark rather
        // than only the bad entry. A missing file or a missing "marks" array leaves the map empty.
        try {
            if (!file.exists()) return
            val arr = JSONObject(file.readText()).optJSONArray("marks") ?: return
            // A duplicate bookId in the file overwrites the earlier entry.
            for (i in 0 until arr.length()) markFromJson(arr.getJSONObject(i)).let { marks[it.bookId] = it }
        } catch (_: Exception) {
            marks.clear()
        }
    }

    private fun save() {
        file.parentFile?.mkdirs()
        val root = JSONObject()
        // load never reads "current". With no marks it is written as an empty object.
        current()?.let { root.put("current", markToJson(it)) } ?: root.put("current", JSONObject())
        val arr = JSONArray()
        marks.values.sortedByDescending { it.updatedAt }.forEach { arr.put(markToJson(it)) }
        root.put("marks", arr)
        // Write errors are not caught here, so they reach the callers of record, pin and reset.
        file.writeText(root.toString(2))
    }

    /**
     * bookId, section, paragraph and updatedAt are required and throw if absent. fileName and
     * title default to empty strings, and pinned defaults to false.
     */
    private fun markFromJson(o: JSONObject) = BookMark(
        bookId = o.getString("bookId"),
        fileName = o.optString("fileName"),
        title = o.optString("title"),
        point = TextPoint(o.getInt("section"), o.getInt("paragraph")),
        updatedAt = o.getLong("updatedAt"),
        pinned = o.optBoolean("pinned", false),
    )

    private fun markToJson(m: BookMark): JSONObject = JSONObject().apply {
        put("bookId", m.bookId)
        put("fileName", m.fileName)
        put("title", m.title)
        put("section", m.point.section)
        put("paragraph", m.point.paragraph)
        put("updatedAt", m.updatedAt)
        put("pinned", m.pinned)
    }

    /**
     * Orders points by section, then paragraph. Equal points are not "before".
     */
    private fun isBefore(a: TextPoint, b: TextPoint): Boolean {
        if (a.section < b.section) return true
        if (a.section > b.section) return false
        return a.paragraph < b.paragraph
    }
}
