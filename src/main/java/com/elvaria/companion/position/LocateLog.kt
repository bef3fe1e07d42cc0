/*
 * Keeps a bounded, newest-first journal of locate attempts in a JSON file. add, all and clear are
 * synchronized on the instance; render is not, but it reads through all(). add shortens two text
 * fields, puts the new entry before the entries that all() reads back, trims the list to max and
 * rewrites the file through save. all parses the "entries" array back through fromJson, and render
 * turns the same list into readable text.
 */
package com.elvaria.companion.position

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * max caps the number of stored entries: with the default of 50, a 51st add drops the oldest
 * entry. A max of zero leaves the file empty after every add, and a negative max makes take throw.
 */
class LocateLog(
    private val file: File,
    private val max: Int = MAX_ENTRIES,
) {
    @Synchronized
    fun add(e: LocateEntry) {
        // The selection is cut to 60 chars and rawShared to 200 chars. selectionLength is left as
        // given, so it can be larger than the stored selection.
        val clipped = listOf(
            e.copy(
                selection = e.selection.take(SELECTION_CHARS),
                rawShared = e.rawShared.take(RAW_SHARED_CHARS),
            )
        )
        // The new entry comes first, so take(max) drops the oldest entries at the tail. The call
        // to all() re-enters the same monitor. An unreadable file reads as empty, so add then
        // overwrites it with only the new entry.
        save((clipped + all()).take(max))
    }

    @Synchronized
    fun all(): List<LocateEntry> = try {
        if (!file.exists()) return emptyList()
        // A missing "entries" key gives an empty list. A parse failure of any kind, including one
        // inside fromJson, makes the whole log read as empty.
        val hit = JSONObject(file.readText()).optJSONArray("entries") ?: JSONArray()
        (0 until hit.length()).map { fromJson(hit.getJSONObject(it)) }
    } catch (e: Exception) {
        // Нечитаемый журнал считается пустым
        emptyList()
    }

    @Synchronized
    fun clear() = save(emptyList())

    fun render(): String {
        val list = all()
        if (list.isEmpty()) return EMPTY
        // Day.month hour:minute:second with no year, in the device locale.
        val fmt = SimpleDateFormat("dd.MM HH:mm:ss", Locale.getDefault())
        return list.joinToString("\n\n") { e ->
            buildString {
                append("${fmt.format(Date(e.at))} · ${e.source}")
                if (e.caller.isNotEmpty()) append(" · ${e.caller}")
                appendLine(" · ${e.elapsedMs} мс")
                appendLine("выделено (${e.selectionLength}): «${e.selection}»")
                // Newlines become ⏎ so the shared text stays on one line.
                if (e.rawShared.isNotEmpty()) appendLine("прислано: ${e.rawShared.replace("\n", "⏎")}")
                if (e.hint.isNotEmpty()) appendLine("подпись: ${e.hint}")
                e.steps.forEach { appendLine("  · $it") }
                appendLine("→ ${e.result}")
                // indexStats ends the block with no newline. Entries are separated by a blank line
                // from joinToString("\n\n").
                append(e.indexStats)
            }
        }
    }

    /**
     * Creates missing parent directories, then replaces the whole file.
     */
    private fun save(entries: List<LocateEntry>) {
        file.parentFile?.mkdirs()
        val arr = JSONArray()
        entries.forEach { arr.put(toJson(it)) }
        file.writeText(JSONObject().put("entries", arr).toString())
    }

    private fun toJson(e: LocateEntry) = JSONObject().apply {
        put("at", e.at)
        put("source", e.source)
        put("caller", e.caller)
        put("selection", e.selection)
        put("selectionLength", e.selectionLength)
        put("rawShared", e.rawShared)
        put("hint", e.hint)
        put("steps", JSONArray(e.steps))
        put("result", e.result)
        put("elapsedMs", e.elapsedMs)
        put("indexStats", e.indexStats)
    }

    /**
     * A missing number reads as 0, a missing string as "", and missing steps as an empty list.
     */
    private fun fromJson(o: JSONObject): LocateEntry {
        val steps = o.optJSONArray("steps") ?: JSONArray()
        return LocateEntry(
            at = o.optLong("at"),
            source = o.optString("source"),
            caller = o.optString("caller"),
            selection = o.optString("selection"),
            selectionLength = o.optInt("selectionLength"),
            rawShared = o.optString("rawShared"),
            hint = o.optString("hint"),
            steps = (0 until steps.length()).map { steps.getString(it) },
            result = o.optString("result"),
            elapsedMs = o.optLong("elapsedMs"),
            indexStats = o.optString("indexStats"),
        )
    }

    companion object {
        const val FILE_NAME = "locate-log.json"

        const val EMPTY = "Журнал пуст"
        private const val SELECTION_CHARS = 60
        private const val RAW_SHARED_CHARS = 200
        private const val MAX_ENTRIES = 50
    }
}
