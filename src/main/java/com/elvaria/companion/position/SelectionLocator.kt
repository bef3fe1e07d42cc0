/*
 * Finds the book and paragraph the reader is at, using a selected fragment, the reader app's label
 * (hint) and ReadingSessions. locate routes requests three ways. With no selection, it uses the
 * session mark. A short selection tries the hint book, then the session book, then index
 * candidates. A long selection tries the session book, then up to five index candidates, then a
 * time-limited scan of files outside the index. Every success passes through finish, which records
 * the point, so the found book becomes the next current session. Only the most recently parsed
 * book is kept in memory, and trace gathers the steps taken.
 */
package com.elvaria.companion.position

import android.util.Log
import com.elvaria.companion.book.Book
import com.elvaria.companion.book.BookParser
import com.elvaria.companion.book.Cutoff
import com.elvaria.companion.book.TextPoint
import com.elvaria.companion.library.IndexedBook
import com.elvaria.companion.library.LibraryIndex
import com.elvaria.companion.source.BookRef
import com.elvaria.companion.source.BookSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

const val NEED_SELECTION = "Не знаю, где вы читаете. Выделите целую строку или предложение на текущей странице — по нему я найду книгу и место."

/**
 * Used when a pinned session book does not contain a long selection; no other book is then tried.
 */
fun pinnedNotFound(title: String) =
    "Не нашёл этот текст в выбранной книге «$title». Выделите строку на текущей странице или выберите другую книгу."

/**
 * checked is the number of files tried before the deadline. total counts every file queued for the
 * scan.
 */
fun searchTruncated(checked: Int, total: Int) =
    "Искал минуту и просмотрел $checked из $total ещё не проиндексированных книг — не нашёл. " +
        "Подождите, пока библиотека проиндексируется (Настройки → Обновить индекс), и попробуйте снова."

/** Бюджет фонового поиска, мс. */
const val FALLBACK_BUDGET_MS = 60_000L

const val NOT_FOUND = "Не нашёл этот текст в книгах из выбранной папки. Проверьте, что книга лежит в ней, и обновите индекс в настройках."

class SelectionLocator(
    private val books: BookSource,
    private val index: LibraryIndex,
    private val sessions: ReadingSessions,
    private val parse: (String, ByteArray) -> Book = { name, bytes -> BookParser.parse(name, bytes) },
    private val clock: () -> Long = System::currentTimeMillis,
) : BookLocator {

    // Key of the single-entry parse cache: id, byte length and modification time.
    private class Loaded(
        val bookId: String,
        val size: Int,
        val lastModifiedMs: Long,
        val book: Book,
    )

    /** Кэш не только по размеру, но и по mtime: тот же размер при другом времени — это уже другой файл. */
    private var loaded: Loaded? = null

    override suspend fun locate(
        selection: String?,
        hint: String?,
        trace: MutableList<String>,
    ): Located = if (selection.isNullOrEmpty()) {
        locateBySession(trace)
    } else {
        if (!hint.isNullOrBlank()) trace.add("подпись читалки: «$hint»")
        if (SelectionMatcher.isShort(selection)) locateShort(selection, hint, trace)
        else locateLong(selection, hint, trace)
    }

    private suspend fun locateBySession(trace: MutableList<String>): Located {
        // Fails when there is no session. A missing file, from refOf, or a read failure from open
        // also propagates.
        val mark = sessions.current() ?: throw BookNotFoundException(
            "Не знаю, где вы читаете. Выделите целую строку или предложение на текущей " +
                "странице — по нему я найду книгу и место.",
        )
        val ref = refOf(mark.bookId, mark.fileName)
        val opened = open(ref)
        val via = if (mark.pinned) LocateVia.PINNED else LocateVia.SESSION
        // The saved point is returned unchanged. finish records it again, refreshing updatedAt.
        return finish(opened, mark.point, via, trace)
    }

    private suspend fun locateShort(selection: String, hint: String?, trace: MutableList<String>): Located {
        // Сначала книга по подписи читалки, затем книга сессии, затем индекс.
        if (!hint.isNullOrBlank()) {
            val resolved = bookByHint(hint, trace)
            if (resolved != null) {
                // The hint book's own saved mark, if any, anchors the short-jump rule.
                val mark = sessions.markOf(resolved.ref.id)
                val point = shortPoint(resolved.book, selection, mark?.point, trace)
                if (point != null) return finish(resolved, point, LocateVia.HINT, trace)
                trace.add("в книге по подписи слова нет")
            }
        }
        val current = sessions.current()
        // A null result means the session book was unreadable or unsuitable, and the index is
        // tried next.
        if (current != null) fromSession(current, selection, hint, trace)?.let { return it }
        // At most 20 ids. The session book is excluded because it was already tried.
        val ids = index.candidates(selection, 20).filter { it != current?.bookId }
        trace.add("слово в индексе (кроме книги сессии): ${ids.size} кн.")
        // Several candidates are reported as ambiguous with up to ten of them, instead of
        // guessing.
        if (ids.size > 1) throw AmbiguousBookException(ids.mapNotNull { index.book(it) }.take(10), selection)
        // Zero candidates, or an id the index cannot resolve, ends here.
        val book = ids.singleOrNull()?.let(index::book) ?: throw BookNotFoundException(
            "Не знаю, где вы читаете. Выделите целую строку или предложение на текущей " +
                "странице — по нему я найду книгу и место.",
        )
        val ref = refOf(book)
        val opened = open(ref)
        val point = shortPoint(opened.book, selection, sessions.markOf(book.id)?.point, trace)
        if (point != null) return finish(opened, point, LocateVia.ONLY_BOOK, trace)
        // The index lists the book, but its parsed text has no match.
        trace.add("индекс устарел: в «${book.name}» слова нет")
        throw BookNotFoundException(
            "Не знаю, где вы читаете. Выделите целую строку или предложение на текущей " +
                "странице — по нему я найду книгу и место.",
        )
    }

    private suspend fun fromSession(
        current: BookMark,
        selection: String,
        hint: String?,
        trace: MutableList<String>,
    ): Located? {
        // CancellationException is rethrown before the generic catch, so coroutine cancellation is
        // never swallowed. The same pattern appears in the other catches below.
        val opened =
            try {
                open(refOf(current.bookId, current.fileName))
            } catch (e: CancellationException) {
                throw e
            } catch (t: Exception) {
                // Упала эта книга — ищем дальше, а не «не знаю, где вы читаете».
                Log.w(TAG, "Не удалось прочитать текущую книгу ${current.fileName}: ${t.message}", t)
                trace.add("книга сессии не читается: ${t.message}")
                return null
            }
        val sessionBook = current.title.ifBlank { current.fileName }
        // A pinned session book always yields a result: the word's point if shortPoint finds one,
        // otherwise the saved point.
        if (current.pinned) {
            val point = shortPoint(opened.book, selection, current.point, trace)
                ?: return finish(opened, current.point, LocateVia.PINNED, trace)
            return finish(opened, point, LocateVia.PINNED, trace)
        }
        // Подпись читалки не про эту книгу (ни одно слово не сошлось) — целиться в её текущее место нельзя.
        if (!hint.isNullOrBlank() && hintScore(sessionBook, hint) == 0) {
            trace.add("подпись не про книгу сессии «$sessionBook»")
            return null
        }
        val point = shortPoint(opened.book, selection, current.point, trace)
        if (point == null) {
            trace.add("в книге сессии «$sessionBook» слова нет")
            return null
        }
        return finish(opened, point, LocateVia.SESSION, trace)
    }

    private suspend fun locateLong(selection: String, hint: String?, trace: MutableList<String>): Located {
        val current = sessions.current()
        if (current != null) {
            try {
                val ref = refOf(current.bookId, current.fileName)
                val opened = open(ref)
                val matches = SelectionMatcher.findAll(opened.book, selection)
                if (matches.isNotEmpty()) {
                    // Первое совпадение не раньше места сессии, иначе — последнее в книге.
                    val ahead = matches.filter { isAfterOrEqual(it, current.point) }
                    val found = if (ahead.isNotEmpty()) ahead.first() else matches.last()
                    return finish(opened, found, if (current.pinned) LocateVia.PINNED else LocateVia.SELECTION, trace)
                }
                trace.add("в книге сессии «${current.title}» строки нет")
            } catch (e: CancellationException) {
                throw e
            } catch (t: Exception) {
                // Упала эта книга — ищем дальше, а не «не знаю, где вы читаете».
                Log.w(TAG, "Не удалось прочитать текущую книгу ${current.fileName}: ${t.message}", t)
                trace.add("книга сессии не читается: ${t.message}")
            }
            // Reached for a pinned book after no match or a read error. The index is never
            // consulted then.
            if (current.pinned) throw BookNotFoundException(pinnedNotFound(current.title))
        }
        // At most five candidates. Each unreadable or non-matching one is skipped.
        val ids = index.candidates(selection, 5)
        trace.add("строка в индексе: ${ids.size} кн.")
        for (id in ids) {
            currentCoroutineContext().ensureActive()
            val book = index.book(id) ?: continue
            try {
                val ref = refOf(book)
                val opened = open(ref)
                val matches = SelectionMatcher.findAll(opened.book, selection)
                // chooseMatch relies on that book's own mark. It falls back to the first match,
                // not the last.
                if (matches.isNotEmpty()) return finish(opened, chooseMatch(matches, book.id), LocateVia.SELECTION, trace)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Exception) {
                // Сбойный кандидат пропускаем, дальше — поиск вне индекса.
                Log.w(TAG, "Не удалось прочитать кандидата ${book.name}: ${t.message}", t)
            }
        }
        // Only reached when no session or candidate book matched.
        return searchUnindexed(selection, hint, trace)
    }

    private suspend fun searchUnindexed(selection: String, hint: String?, trace: MutableList<String>): Located {
        // The deadline is checked before each book, so one slow book can run past it. The
        // subtraction form keeps the comparison correct even if values overflow.
        val deadline = clock() + UNINDEXED_TIME_BUDGET
        val files = books.listBooks(DEPTH)
        // Сначала книги, лучше подходящие под подпись, затем более свежие.
        val ordered = files
            .filterNot(index::isFresh)
            .sortedWith(compareByDescending<BookRef> { if (hint.isNullOrBlank()) 0 else hintScore(it.name, hint) }
                .thenByDescending { it.lastModifiedMs })
        for ((done, ref) in ordered.withIndex()) {
            currentCoroutineContext().ensureActive()
            // done equals the number of books already tried.
            if (clock() - deadline >= 0) {
                trace.add("перебор вне индекса: ${done} из ${ordered.size}, время вышло")
                throw BookNotFoundException(searchTruncated(done, ordered.size))
            }
            try {
                val opened = open(ref)
                val matches = SelectionMatcher.findAll(opened.book, selection)
                if (matches.isNotEmpty()) {
                    currentCoroutineContext().ensureActive()
                    // A book found here is added to the index. A failed write only logs.
                    putToIndex(opened)
                    currentCoroutineContext().ensureActive()
                    trace.add("перебор вне индекса: найдено в ${done + 1}-й из ${ordered.size}")
                    return finish(opened, chooseMatch(matches, ref.id), LocateVia.SELECTION, trace)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Exception) {
                // Одна сбойная книга не должна похоронить поиск в остальных.
                Log.w(TAG, "Не удалось прочитать книгу ${ref.name}: ${t.message}", t)
            }
        }
        trace.add("перебор вне индекса: ${ordered.size} из ${ordered.size}, не найдено")
        // Reached when every queued book was tried without a match.
        throw BookNotFoundException(SELECTION_NOT_FOUND)
    }

    private class HintCandidate(
        val ref: BookRef,
        val label: String,
        val score: Int,
        val indexed: Boolean,
    )

    /** Книга по подписи читалки: сперва книги индекса, при слабом совпадении — ещё и файлы папки вне индекса. */
    private suspend fun bookByHint(hint: String, trace: MutableList<String>): Opened? {
        /**
         * Every indexed book is scored on its title plus file name.
         */
        val fromIndex = index.books().map { b ->
            HintCandidate(refOf(b), b.title.ifBlank { b.name }, hintScore("${b.title} ${b.name}", hint), indexed = true)
        }
        val indexBest = fromIndex.maxOfOrNull { it.score } ?: 0
        /**
         * The folder is listed only when no indexed book scored at least 2.
         */
        val fromFolder = if (indexBest >= 2) emptyList() else unindexedByName(hint, trace)

        val pick = uniqueBest(fromIndex + fromFolder) { it.score }?.first
        /**
         * No unique best, or a score that isConfident rejects, returns null so locateShort moves
         * on to the session book.
         */
        if (pick == null || !isConfident(pick.score, hint)) {
            trace.add("подпись не указала единственную книгу")
            return null
        }
        val inIndex = if (pick.indexed) "" else " (вне индекса)"
        trace.add("подпись → «${pick.label}»$inIndex, совпало слов: ${pick.score}")
        val opened = tryOpen(pick.ref, trace) ?: return null
        // Книгу, которой ещё нет в индексе, добавляем в него.
        if (!pick.indexed) putToIndex(opened)
        return opened
    }

    // A listing failure yields no folder candidates instead of failing the lookup. Files whose id
    // the index already knows are filtered out.
    private suspend fun unindexedByName(hint: String, trace: MutableList<String>): List<HintCandidate> = try {
        books.listBooks(DEPTH)
            .filter { index.book(it.id) == null }
            .map { HintCandidate(it, it.name, hintScore(it.name, hint), indexed = false) }
    } catch (e: CancellationException) {
        throw e
    } catch (t: Exception) {
        Log.w(TAG, "Не удалось получить список книг: ${t.message}", t)
        trace.add("список файлов недоступен: ${t.message}")
        emptyList()
    }

    private suspend fun tryOpen(ref: BookRef, trace: MutableList<String>): Opened? = try {
        open(ref)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Exception) {
        // Не удалось — ищем дальше, а не роняем locate.
        Log.w(TAG, "Подсказка не помогла ${ref.name}: ${t.message}", t)
        trace.add("книга по подписи не читается: ${t.message}")
        null
    }

    // Exceptions from put are logged and dropped.
    private fun putToIndex(opened: Opened) {
        // Сбой записи в индекс не должен срывать поиск.
        try {
            index.put(opened.ref, opened.book)
        } catch (t: Exception) {
            Log.w(TAG, "Не удалось сохранить в индекс ${opened.ref.name}: ${t.message}", t)
        }
    }

    /** Первое совпадение не раньше места сессии этой книги, иначе — первое вообще. */
    private fun chooseMatch(matches: List<TextPoint>, bookId: String): TextPoint {
        // Without a mark the first match is used. Example: mark at 4:0, matches 1:2 and 6:5 gives
        // 6:5. With matches 1:2 and 2:0 it gives 1:2.
        val current = sessions.markOf(bookId) ?: return matches.first()
        return matches.firstOrNull { isAfterOrEqual(it, current.point) } ?: matches.first()
    }

    private fun finish(opened: Opened, point: TextPoint, via: LocateVia, trace: MutableList<String>): Located {
        // record keeps the later of the saved and new points. ReadingSessions can therefore store
        // a point after the one returned here.
        sessions.record(opened.ref, opened.book.meta.title, point)
        val percent = Cutoff.percentAt(opened.book, point)
        trace.add("итог: «${opened.book.meta.title.ifBlank { opened.ref.name }}», via=$via, точка ${point.section}:${point.paragraph}")
        return Located(opened.ref.name, opened.bytes, opened.ref, opened.book, point, percent, via)
    }

    private class Opened(
        val ref: BookRef,
        val bytes: ByteArray,
        val book: Book,
    )

    // Bytes are read on every call. Only parsing is cached.
    private suspend fun open(ref: BookRef): Opened {
        val bytes = books.read(ref)
        return Opened(ref, bytes, load(ref, bytes))
    }

    private fun refOf(book: IndexedBook): BookRef =
        BookRef(book.id, book.parentId, book.name, book.size, book.lastModifiedMs)

    // An indexed entry is preferred. Otherwise the file is looked up by name, and failing both,
    // BookNotFoundException is thrown.
    private suspend fun refOf(bookId: String, fileName: String): BookRef =
        (index.book(bookId)?.let(::refOf) ?: books.find(fileName))
            ?: throw BookNotFoundException("Книга $fileName не найдена в выбранной папке")

    private fun load(ref: BookRef, bytes: ByteArray): Book {
        val cached = loaded
        // A hit requires the same id, byte length and modification time. Each miss replaces the
        // single cached entry.
        if (cached != null &&
            cached.bookId == ref.id &&
            cached.size == bytes.size &&
            cached.lastModifiedMs == ref.lastModifiedMs
        ) {
            return cached.book
        }
        return parse(ref.name, bytes).also { loaded = Loaded(ref.id, bytes.size, ref.lastModifiedMs, it) }
    }

    /**
     * Место для короткой строки: первое появление слова, если оно не раньше текущего места
     * и не дальше него более чем на [SHORT_JUMP_LIMIT] процентов; иначе остаётся текущее место.
     */
    private fun shortPoint(
        book: Book,
        selection: String,
        current: TextPoint?,
        trace: MutableList<String>,
    ): TextPoint? {
        val first = SelectionMatcher.findAll(book, selection).firstOrNull()
        // Checked before the text match, so a word found only in the title or annotation still
        // returns the current point, or 0:0.
        if (inMeta(book, selection)) {
            trace.add("слово есть в названии/аннотации — место не сдвигаю")
            return current ?: TextPoint(0, 0)
        }
        if (first == null) return null
        val effective = current ?: TextPoint(0, 0)
        // A first occurrence at or before the current point keeps the current point.
        if (isAfterOrEqual(effective, first)) return effective
        // Example: current at 20% and first occurrence at 25% gives a jump of 5, which moves to
        // the occurrence. An occurrence at 35% gives 15 and keeps the current point.
        val jump = Cutoff.percentAt(book, first) - Cutoff.percentAt(book, effective)
        if (jump > SHORT_JUMP_LIMIT) {
            trace.add("первое появление слова на ${"%.1f".format(jump)}% дальше — место не сдвигаю")
            return effective
        }
        trace.add("сдвиг к первому появлению слова")
        return first
    }

    /** Встречается ли выделение в названии, аннотации или серии книги. */
    private fun inMeta(book: Book, selection: String): Boolean {
        // An empty normalized selection never counts as metadata.
        val needle = SelectionMatcher.normalizeForMatch(selection)
        if (needle.isEmpty()) return false
        val meta = book.meta
        // Title, annotation and series are joined with spaces and matched as one normalized
        // substring.
        val text = listOf(meta.title, meta.annotation, meta.series).joinToString(" ")
        return SelectionMatcher.normalizeForMatch(text).contains(needle)
    }

    // Order by section, then paragraph. Equal points count as after.
    private fun isAfterOrEqual(a: TextPoint, b: TextPoint): Boolean {
        if (a.section > b.section) return true
        if (a.section < b.section) return false
        return a.paragraph >= b.paragraph
    }
}

private const val SELECTION_NOT_FOUND =
    "Не нашёл этот текст в книгах из выбранной папки. Проверьте, что книга лежит в ней, " +
        "и обновите индекс в настройках."

/**
 * Directory depth passed to listBooks in both folder listings.
 */
private const val DEPTH = 6

private const val TAG = "SelectionLocator"

/** Сколько миллисекунд можно перебирать книги вне индекса. */
private const val UNINDEXED_TIME_BUDGET = 60_000L

/** Насколько (в процентах книги) первое появление слова может быть дальше текущего места. */
private const val SHORT_JUMP_LIMIT = 10.0
