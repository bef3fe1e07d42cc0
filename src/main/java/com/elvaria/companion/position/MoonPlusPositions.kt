package com.elvaria.companion.position

import com.elvaria.companion.dav.DavApi
import com.elvaria.companion.dav.DavEntry
import com.elvaria.companion.po.PoParser
import java.util.Locale

class MoonPlusPositions(
    private val dav: DavApi,
    private val cachePath: String,
) : PositionSource {

    @Throws(BookNotFoundException::class)
    override suspend fun current(): OpenBook {
        val newest = newestPo()
        val raw = dav.get(newest.path).toString(Charsets.UTF_8)
        val position = PoParser.parse(raw)
            ?: throw BookNotFoundException("Не понимаю формат позиции: $raw")
        return OpenBook(fileName = bookName(newest.name), hint = MoonPlusHint(position))
    }

    /** Самый свежий .po в кэше = книга, которую читали последней. */
    @Throws(BookNotFoundException::class)
    private suspend fun newestPo(): DavEntry {
        // Only .po files count; ties on lastModifiedMs keep the first listed, and an empty result
        // throws.
        val newest = dav.list(cachePath)
            .filter { it.name.endsWith(PO_EXT) }
            .maxByOrNull { it.lastModifiedMs }
            ?: throw BookNotFoundException("Moon+ ещё не синхронизировал ни одной книги")
        return newest
    }

    /** "Моя книга.fb2.po" → "Моя книга.fb2", с понятной ошибкой на неподдерживаемые форматы. */
    @Throws(BookNotFoundException::class)
    private fun bookName(poName: String): String {
        // Callers pass names already filtered to end in .po, so the suffix is always stripped.
        val name = poName.removeSuffix(PO_EXT)
        return when {
            // Case-insensitive, so "Book.EPUB" still gets the EPUB advice and "Book.FB2" is read.
            name.lowercase(Locale.ROOT).endsWith(EPUB_EXT) ->
                throw BookNotFoundException(
                    "EPUB в режиме Moon+ пока не поддерживается. Выберите в настройках читалку " +
                        "«Другая (по выделению)»."
                )
            name.lowercase(Locale.ROOT).endsWith(FB2_EXT) -> name
            else -> throw BookNotFoundException("Формат пока не поддерживается: $name")
        }
    }

    companion object {
        private const val PO_EXT = ".po"
        private const val FB2_EXT = ".fb2"
        private const val EPUB_EXT = ".epub"

        /** Типовые пути кэша Moon+. */
        val CACHE_CANDIDATES = listOf(
            "Apps/Books/.Moon+/Cache",
            "Books/.Moon+/Cache",
            ".Moon+/Cache",
        )

        /**
         * Автоопределение пути к кэшу: первый кандидат, в котором реально лежат .po.
         * Если .po нет ни в одном кандидате, возвращаем null.
         */
        suspend fun detectCachePath(dav: DavApi): String? {
            // List order is priority: the first candidate holding .po wins.
            for (candidate in CACHE_CANDIDATES) {
                // A listing error counts as no .po, so the search moves on.
                val hasPo = runCatching { dav.list(candidate) }
                    .getOrNull()
                    ?.any { it.name.endsWith(PO_EXT) } == true
                if (hasPo) return candidate
            }
            return null
        }
    }
}
