package com.elvaria.companion.library

import android.util.Log
import com.elvaria.companion.book.Book
import com.elvaria.companion.source.BookRef
import com.elvaria.companion.source.BookSource
import com.elvaria.companion.study.Retriever
import java.util.concurrent.CancellationException

/**
 * Достаёт фрагменты ПРЕДЫДУЩИХ книг серии — контекст старше текущей книги.
 *
 * Целые книги не берутся: из каждой ранней книги отбираются только самые релевантные запросу абзацы.
 * Текст старых книг читается через [BookSource] и разбирается парсером, результат кэшируется.
 *
 * Ограничено бюджетом: до [MAX_BOOKS] предыдущих книг, до [MAX_PASSAGES] фрагментов всего.
 */
class SeriesContextProvider(
    private val index: LibraryIndex,
    private val source: BookSource,
    private val parse: (fileName: String, bytes: ByteArray) -> Book,
) {
    /** LRU-кэш абзацев распарсенных книг по id, размеру и дате изменения; не больше [MAX_CACHED_BOOKS] книг. */
    private val cache = object : LinkedHashMap<String, List<String>>(
        /* initialCapacity = */ 4,
        /* loadFactor = */ 0.75f,
        /* accessOrder = */ true,
    ) {
        // With accessOrder, every get refreshes an entry, and the eldest is dropped once a put
        // exceeds 3 books.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<String>>): Boolean =
            size > MAX_CACHED_BOOKS
    }

    /**
     * Фрагменты из более ранних книг серии [series], релевантные [query]. [number] —
     * номер текущей книги, строго по нему берётся всё «раньше». Пусто, если серия или номер
     * не заданы либо ранних книг нет.
     */
    suspend fun forBook(series: String, number: Int?, query: String): SeriesContext {
        if (series.trim().isEmpty() || number == null) return SeriesContext(emptyList(), emptyList())
        val earlier = index.earlierInSeries(series, number).takeLast(MAX_BOOKS) // ближайшие к текущей
        if (earlier.isEmpty()) return SeriesContext(emptyList(), emptyList())

        // Заголовки — все отобранные предыдущие книги, в обратном порядке.
        val earlierTitles = earlier.asReversed().map { displayName(it.title.ifBlank { it.name }, it.seriesNumber) }

        // Фрагменты — по каждой книге релевантные запросу.
        // Идём в ОБРАТНОМ порядке, так что при исчерпании бюджета выпадают книги из начала списка.
        val passages = ArrayList<String>()
        // Example: current book 8 and earlier books 1..7 give books 3..7 after takeLast. Books 7,
        // 6 and 5 supply 2 passages each (6), so books 4 and 3 appear only in the titles.
        for (book in earlier.asReversed()) {
            // The cap is checked only between books, so one book's passages can push the total
            // past MAX_PASSAGES, to at most MAX_PASSAGES + PER_BOOK - 1 (7).
            if (passages.size >= MAX_PASSAGES) break
            val paras = try {
                paragraphsOf(book)
            } catch (e: CancellationException) {
                throw e // отмена задачи — пробрасываем, иначе структурированная отмена ломается
            } catch (e: Exception) {
                Log.w(TAG, "Не удалось прочитать книгу серии ${book.name}: ${e.message}", e)
                continue // ранняя книга битая/удалена — пропускаем, остальное серии не страдает
            }
            val label = book.title.ifBlank { book.name }
            for (para in Retriever.ranked(paras, query, PER_BOOK)) {
                passages += "«$label»: $para"
            }
        }
        return SeriesContext(earlierTitles.toList(), passages.toList())
    }

    /** Абзацы книги — через кэш; если нет в кэше, читаем и парсим. */
    private suspend fun paragraphsOf(indexed: IndexedBook): List<String> {
        // Size and modification time are part of the key, so a changed file misses the cache. Its
        // stale entry is evicted by LRU.
        val key = "${indexed.id}|${indexed.size}|${indexed.lastModifiedMs}"
        // The lock covers only the lookup and the store, because the read suspends. Two callers
        // can therefore parse the same book at once, and the later store wins.
        return synchronized(cache) { cache[key] } ?: run {
            val ref = BookRef(indexed.id, indexed.parentId, indexed.name, indexed.size, indexed.lastModifiedMs)
            val bytes = source.read(ref)
            val parsed = parse(indexed.name, bytes)
            val paras = parsed.sections.flatMap { it.paragraphs }.filter { it.isBlank().not() }
            synchronized(cache) { cache[key] = paras }
            paras
        }
    }

    /** Номер серии в заголовке: «… (№2)». Если номера нет — просто название. */
    private fun displayName(title: String, seriesNumber: Int?): String {
        return seriesNumber?.let { "$title (№$it)" } ?: title
    }

    companion object {
        private const val TAG = "SeriesContext"

        /** Максимум предыдущих книг серии, из которых берём цитаты. */
        private const val MAX_BOOKS = 5

        /** Максимум фрагментов-цитат всего. */
        private const val MAX_PASSAGES = 6

        /** Сколько фрагментов берём с одной предыдущей книги. */
        private const val PER_BOOK = 2

        /** Сколько распарсенных книг держим в кэше. */
        private const val MAX_CACHED_BOOKS = 3
    }
}
