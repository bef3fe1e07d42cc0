package com.elvaria.companion

import android.util.Log
import com.elvaria.companion.ai.ChatMessage
import com.elvaria.companion.ai.PromptFactory
import com.elvaria.companion.ai.StudyContext
import com.elvaria.companion.book.Book
import com.elvaria.companion.book.BookMeta
import com.elvaria.companion.book.Cutoff
import com.elvaria.companion.book.TextPoint
import com.elvaria.companion.library.SeriesContext
import com.elvaria.companion.position.BookLocator
import com.elvaria.companion.position.Located
import com.elvaria.companion.study.Chunk
import com.elvaria.companion.study.ChunkNotes
import com.elvaria.companion.study.Chunker
import com.elvaria.companion.study.Retriever
import com.elvaria.companion.study.StudyManager
import com.elvaria.companion.study.bookKey
import java.util.concurrent.CancellationException

/**
 * Единый AI-конвейер: locate (BookLocator) → чтение и чанки → заучивание → context →
 * PromptFactory → ask (LLM). Сам AI не вызывает: получает [ask] лямбдой. Чтение книги
 * кэшируется между вызовами; контекст серии подставляет [series].
 */
class AssistPipeline(
    private val locator: BookLocator,
    private val study: StudyManager,
    private val ask: suspend (List<ChatMessage>) -> String,
    private val series: (suspend (meta: BookMeta, query: String) -> SeriesContext)? = null,
    private val strict: () -> Boolean = { false },
) {

    /** Итог вызова: ответ + история (для follow-up) + сессия + объём отправленного текста. */
    data class Result(
        val answer: String,
        val history: List<ChatMessage>,
        val session: StudySession,
        val sentChars: Int,
    )

    /** Кэш чтения: переиспользуется, пока тот же файл того же размера. */
    private class Loaded(val name: String, val size: Int, val book: Book, val chunks: List<Chunk>)

    // Single-entry cache keyed by file name and byte size; opening a different book replaces it,
    // so switching back re-splits the earlier one.
    private var loaded: Loaded? = null

    /**
     * Ответ на выделение. [selection] — текст выделения, [hint] и [trace] уходят локатору,
     * [onProgress] сообщает о ходе заучивания.
     */
    suspend fun explain(
        selection: String,
        hint: String? = null,
        trace: MutableList<String> = ArrayList(),
        onProgress: (Int, Int) -> Unit = { _, _ -> },
    ): Result {
        val p = prepare(selection, hint, trace, onProgress)
        // This part is passed as the exclusion set for passage retrieval, so the same text is not
        // sent twice.
        val current = Chunker.currentPart(p.book, p.chunks, p.cutoff)
        val read = Cutoff.readText(p.book, p.cutoff)
        // strict is read once, so the series lookup and the prompt follow the same setting within
        // one call.
        val strict = strict()
        val series = seriesFor(p.located.book.meta, selection, strict)
        val session = StudySession(
            bookKey = bookKey(p.located.fileName, p.located.bytes.size),
            read = read,
            notes = p.notes,
            current = current,
            percent = p.located.percent,
            bookId = p.located.ref.id,
            annotation = p.located.book.meta.annotation,
            series = p.located.book.meta.series,
            seriesNumber = p.located.book.meta.seriesNumber,
            selection = selection,
            via = p.located.via,
        )
        // В strict аннотация книги в контекст не попадает.
        val ctx = context(p.notes, current, read, selection, true,
            if (strict) "" else p.located.book.meta.annotation, series,
            bookMeta = p.located.book.meta)
        val messages = PromptFactory.initial(selection, ctx, strict)
        return answer(messages, session)
    }

    /** Только заучить книгу и вернуть статус, без ответа на запрос. */
    suspend fun studyNow(onProgress: (Int, Int) -> Unit = { _, _ -> }): StudyStatus {
        // No selection is passed, so the locator works without hint or trace.
        val p = prepare(null, onProgress = onProgress)
        return StudyStatus(p.located.fileName, p.notes.size, p.located.percent)
    }

    /** Быстро: какая книга открыта (заголовок/файл/прогресс) — без заучивания и LLM. */
    suspend fun previewStudy(): StudyPreview {
        val loc = locator.locate(null)
        return StudyPreview(
            title = loc.book.meta.title.ifBlank { loc.fileName },
            fileName = loc.fileName,
            percent = loc.percent,
        )
    }

    /** Уточнение в этой же беседе: полная история, без повторной передачи сводок и текущей части. */
    suspend fun followUp(prev: Result, question: String): Result {
        val s = prev.session
        val strict = strict()
        // follow-up не ищет книгу заново: серию достаём по данным сессии.
        val query = listOf(s.selection, question).filter { it.isNotBlank() }.joinToString(" ")
        // Only the series name and number carry over from the session. The other fields stay blank
        // because seriesFor needs only series data here.
        val meta = BookMeta(title = "", author = "", annotation = "",
            series = s.series, seriesNumber = s.seriesNumber)
        val series = seriesFor(meta, query, strict)
        // Summaries and the current part are not sent again because they are already in
        // prev.history. The annotation and the title/author are left out for the same reason.
        val ctx = context(s.notes, s.current, s.read, query, false, "", series, bookMeta = null)
        val messages = PromptFactory.followUp(prev.history, question, ctx, strict)
        return answer(messages, s)
    }

    /**
     * locate → чтение+чанки (кэш) → заучивание прочитанного. Без context/LLM:
     * общая часть для [explain] и [studyNow].
     */
    private suspend fun prepare(
        selection: String?,
        hint: String? = null,
        trace: MutableList<String> = ArrayList(),
        onProgress: (Int, Int) -> Unit,
    ): Prepared {
        val located = locator.locate(selection, hint, trace)
        val cached = load(located)
        val key = bookKey(located.fileName, located.bytes.size)
        // Заучиваются только полностью прочитанные чанки.
        val read = Chunker.fullyRead(cached.chunks, located.point)
        // The key is built the same way as the session key in explain, so notes learned here are
        // found again for that book.
        val notes = study.ensure(key, read, onProgress)
        return Prepared(located, cached.book, cached.chunks, located.point, notes)
    }

    /**
     * Собрать context. Сводки и текущая часть — только в первой реплике ([fresh]);
     * entityFacts/passages подбираются по запросу; плюс аннотация, контекст серии,
     * заголовок и автор книги.
     */
    private fun context(
        notes: List<ChunkNotes>,
        part: List<String>,
        read: List<String>,
        query: String,
        fresh: Boolean,
        annotation: String,
        series: SeriesContext,
        bookMeta: BookMeta? = null,
    ): StudyContext = StudyContext(
        storySoFar = if (fresh) notes.map { it.summary } else emptyList(),
        entityFacts = Retriever.entityFacts(notes, query),
        passages = Retriever.passages(read, query, exclude = part.toSet()),
        current = if (fresh) part else emptyList(),
        annotation = annotation,
        seriesBooks = series.books,
        seriesPassages = series.passages,
        bookTitle = bookMeta?.title.orEmpty(),
        bookAuthor = bookMeta?.author.orEmpty(),
    )

    /**
     * Контекст серии для запроса (зависит от query — поэтому на каждой реплике, вкл. follow-up).
     * В strict не собирается. Ошибка сборки пишется в лог и даёт пустой контекст.
     */
    private suspend fun seriesFor(meta: BookMeta, query: String, strict: Boolean): SeriesContext {
        if (strict) return SeriesContext(emptyList(), emptyList())
        val builder = series ?: return SeriesContext(emptyList(), emptyList())
        // CancellationException is an Exception subclass, so its catch must come before the
        // general one, or cancellation would be logged and turned into an empty context.
        return try {
            builder(meta, query)
        } catch (e: CancellationException) {
            // Отмену не глотаем.
            throw e
        } catch (e: Exception) {
            Log.w("AssistPipeline", "Не удалось собрать контекст серии: ${e.message}", e)
            SeriesContext(emptyList(), emptyList())
        }
    }

    /** Спросить модель; sentChars — объём текста отправленных сообщений. */
    private suspend fun answer(messages: List<ChatMessage>, session: StudySession): Result {
        val reply = ask(messages)
        // The reply is appended to the history so a follow-up sends the whole dialogue. sentChars
        // counts only the outgoing content: messages of 1200 and 300 chars give 1500, whatever the
        // reply length.
        return Result(reply, messages + ChatMessage("assistant", reply), session, messages.sumOf { it.content.length })
    }

    /** Книга и её чанки; повторно не делится, пока файл тот же. */
    private fun load(located: Located): Loaded {
        loaded?.let {
            // A file with the same name and byte length counts as unchanged, so its earlier book
            // and chunks are reused without splitting again.
            if (it.name == located.fileName && it.size == located.bytes.size) return it
        }
        return Loaded(located.fileName, located.bytes.size, located.book, Chunker.split(located.book))
            .also { loaded = it }
    }

    private class Prepared(
        val located: Located,
        val book: Book,
        val chunks: List<Chunk>,
        val cutoff: TextPoint,
        val notes: List<ChunkNotes>,
    )

    /** Что открыто: заголовок, файл и прогресс чтения. */
    data class StudyPreview(val title: String, val fileName: String, val percent: Double)
}
