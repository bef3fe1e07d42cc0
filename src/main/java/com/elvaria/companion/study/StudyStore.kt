package com.elvaria.companion.study

/** Persistence contract for notes, keyed by book. */
interface StudyStore {
    fun load(bookKey: String): Map<Int, ChunkNotes>
    fun save(bookKey: String, notes: ChunkNotes)
    /**
     * Takes no book key, unlike load and save, so it is not limited to one book.
     */
    fun clearAll()
}

/** Identifies a book by file name and size; two books with the same name and size share a key. */
fun bookKey(fileName: String, size: Int): String = "$fileName#$size#v1"
