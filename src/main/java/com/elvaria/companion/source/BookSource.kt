package com.elvaria.companion.source

/** Источник EPUB и «файлов рядом» книги. */
interface BookSource {
    /** Найти EPUB по имени файла [fileName] или null. */
    suspend fun find(fileName: String): BookRef?

    /** Байты EPUB-объекта [ref]. */
    suspend fun read(ref: BookRef): ByteArray

    suspend fun readSibling(ref: BookRef, name: String): ByteArray?

    suspend fun writeSibling(ref: BookRef, name: String, bytes: ByteArray)

    /** Список книг до глубины [maxDepth]; по умолчанию источник ничего не возвращает. */
    suspend fun listBooks(maxDepth: Int = LIBRARY_DEPTH): List<BookRef> = emptyList()

    /**
     * Список файлов до глубины [maxDepth], имена которых проходят фильтр [accept].
     * По умолчанию источник ничего не возвращает.
     */
    suspend fun listFiles(maxDepth: Int = LIBRARY_DEPTH, accept: (String) -> Boolean): List<BookRef> = emptyList()

    companion object {
        const val MAX_SEARCH_DEPTH = 3
        // Default depth for listBooks and listFiles, deeper than MAX_SEARCH_DEPTH.
        const val LIBRARY_DEPTH = 6
    }
}
