/*
 * Keeps each book's study notes in one JSON file in dir, keyed by chunk index. load parses a
 * book's file into a map of notes. save reads that map, replaces the entry for one chunk and
 * rewrites the whole file. clearAll deletes every file in the directory. All three public methods
 * lock the same instance, so a save's read-modify-write cannot interleave with another call on
 * this store.
 */
package com.elvaria.companion.study

import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * File-per-book [StudyStore]. Files are named by a SHA-1 hash of the book key. Each
 * book's notes for all its chunks live in one JSON file, rewritten through a temporary
 * file on each save.
 */
class FileStudyStore(private val dir: File) : StudyStore {

    @Synchronized
    override fun load(bookKey: String): Map<Int, ChunkNotes> = read(file(bookKey))

    @Synchronized
    override fun save(bookKey: String, notes: ChunkNotes) {
        // Notes for the book's other chunks are kept, and a second save for the same chunk index
        // replaces the earlier one.
        val current = read(file(bookKey)).toMutableMap()
        current[notes.chunkIndex] = notes
        write(file(bookKey), bookKey, current)
    }

    @Synchronized
    override fun clearAll() {
        // listFiles returns null when dir does not exist, so nothing is deleted then; leftover
        // .tmp files are deleted along with the JSON files.
        dir.listFiles()?.forEach { it.delete() }
    }

    private fun read(file: File): Map<Int, ChunkNotes> {
        if (!file.exists()) return emptyMap()
        // A parse failure or a missing chunks object yields an empty map instead of throwing, and
        // keys that are not integers or entries that are not objects are skipped.
        return runCatching {
            val obj = JSONObject(file.readText())
            val chunks = obj.optJSONObject("chunks") ?: return emptyMap()
            chunks.keys().asSequence().mapNotNull { key ->
                val index = key.toIntOrNull() ?: return@mapNotNull null
                val entry = chunks.optJSONObject(key) ?: return@mapNotNull null
                parseNotes(index, entry)
            }.associateBy { it.chunkIndex }
        }.getOrDefault(emptyMap())
    }

    private fun parseNotes(index: Int, obj: JSONObject): ChunkNotes = ChunkNotes(
        chunkIndex = index,
        summary = obj.optString("summary"),
        entities = entitiesOf(obj.optJSONArray("entities")),
    )

    private fun entitiesOf(array: JSONArray?): List<EntityNote> {
        if (array == null) return emptyList()
        return (0 until array.length()).mapNotNull { i ->
            val e = array.optJSONObject(i) ?: return@mapNotNull null
            EntityNote(e.optString("name"), e.optString("kind"), e.optString("facts"))
        }
    }

    private fun write(file: File, bookKey: String, notes: Map<Int, ChunkNotes>) {
        dir.mkdirs()
        val temp = File(dir, file.name + ".tmp")
        val json = JSONObject().put("version", FORMAT_VERSION).put("key", bookKey)
        val chunks = JSONObject()
        notes.forEach { (index, value) -> chunks.put(index.toString(), toJson(value)) }
        json.put("chunks", chunks)
        temp.writeText(json.toString())
        // The full text goes to the temp file before the target is touched; if the rename fails,
        // the text is copied onto the target and the temp file is removed.
        if (!temp.renameTo(file)) {
            file.writeText(temp.readText())
            temp.delete()
        }
    }

    private fun toJson(notes: ChunkNotes): JSONObject {
        val array = JSONArray()
        notes.entities.forEach { entity ->
            array.put(
                JSONObject().put("name", entity.name).put("kind", entity.kind)
                    .put("facts", entity.facts),
            )
        }
        return JSONObject().put("summary", notes.summary).put("entities", array)
    }

    /**
     * The SHA-1 hex digest gives a fixed 40-character name, whatever characters the book key
     * holds.
     */
    private fun file(bookKey: String) = File(dir, sha1(bookKey) + ".json")

    private fun sha1(text: String): String =
        MessageDigest.getInstance("SHA-1").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }

    private companion object {
        const val FORMAT_VERSION = 1
    }
}
