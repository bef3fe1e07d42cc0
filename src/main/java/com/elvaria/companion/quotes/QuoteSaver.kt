/*
 * Saves a quote into a file beside the book through a BookSource, with one shared mutex keeping
 * every save in order. save takes the lock and calls writeQuote. writeQuote first writes out any
 * blocks still queued for the same book, then reads the file back, checks whether the quote is
 * already there, appends the new block and writes the file. Any exception other than cancellation
 * puts the new block into PendingQuotes and returns Queued, while cancellation is rethrown. After
 * a write or a duplicate, record registers the file and its quote count in the optional registry.
 */
package com.elvaria.companion.quotes

import com.elvaria.companion.book.Book
import com.elvaria.companion.book.TextPoint
import com.elvaria.companion.source.BookRef
import com.elvaria.companion.source.BookSource
import java.util.concurrent.CancellationException

/**
 * 把引用写入书籍同级的引用文件（文件名由 [QuoteFormat.fileName] 按书名生成）。
 *
 * 每次保存前都先从文件**读回**当前内容，再经由 [QuoteFormat.append] 追加，不依赖缓存。
 * 写入失败时，引用块被放入 [PendingQuotes] 待写队列，下次保存同一本书时先合并写出。
 */
class QuoteSaver(
    private val pending: PendingQuotes,
    /**
     * 写入成功后登记引用文件的注册表；为 null 时不登记。
     */
    private val registry: QuoteRegistry? = null,
    /**
     * 用于 [QuoteFileRef.updatedMs] 的时钟，便于测试注入。
     */
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    /**
     * 把一段 [text] 写入 [book] 中 [point] 处的引用（书籍源 [source] 之上为 [ref]）。
     * [note] 为附加的笔记。
     */
    suspend fun save(
        source: BookSource,
        ref: BookRef,
        book: Book,
        point: TextPoint,
        text: String,
        note: String?,
    ): QuoteResult {
        // 同一把锁串行化所有引用文件的读写。
        val gate = QuoteFileLock.mutex
        // The lock is taken before the try, so the finally unlocks only a lock that was actually
        // acquired.
        gate.lock()
        try {
            return writeQuote(source, ref, book, point, text, note)
        } finally {
            gate.unlock()
        }
    }

    /**
     * 先写出待写队列中该书的引用，再读回文件并追加新的引用块；失败时放入待写队列。
     */
    private suspend fun writeQuote(
        source: BookSource,
        ref: BookRef,
        book: Book,
        point: TextPoint,
        text: String,
        note: String?,
    ): QuoteResult {
        val bookTitle = book.meta.title
        val fileName = QuoteFormat.fileName(bookTitle)
        // The block is built before any read or write, so the catch branch can still queue it when
        // the first read fails.
        val block = QuoteFormat.block(QuoteFormat.place(book, point), text, note)

        // 已在待写队列中的相同引用视为重复，不再写入。
        val queued = pending.forBook(ref.id)
        // This check compares the raw text with blocks that are still queued, so a quote that is
        // waiting to be written is not queued a second time and the file is not written.
        if (queued.any { QuoteFormat.isDuplicate(it.block, text) }) {
            recordExisting(source, ref, fileName, bookTitle)
            return QuoteResult.Duplicate(fileName)
        }

        return try {
            if (queued.isNotEmpty()) {
                val bytes = source.readSibling(ref, fileName)
                val rebased = bytes?.let { QuoteFormat.decode(it) }
                // Each queued block is appended in queue order, starting from the decoded file, or
                // from null when readSibling found no file.
                val merged = queued.fold(rebased) { text, queuedQuote ->
                    QuoteFormat.append(text, queuedQuote.bookTitle, queuedQuote.block)
                }.orEmpty()
                source.writeSibling(ref, fileName, QuoteFormat.encode(merged))
                // Queued entries are removed only after the merged write succeeds; if the write
                // throws, they stay queued and the catch queues the new block as well.
                queued.forEach(pending::remove)
                record(ref, fileName, bookTitle, merged)
            }

            // **读回再追加**：此刻文件中的 [existing] 才是正本，重复判断亦对之进行。
            val bytes = source.readSibling(ref, fileName)
            val existing = bytes?.let { QuoteFormat.decode(it) }
            if (QuoteFormat.isDuplicate(existing, text)) {
                record(ref, fileName, bookTitle, existing.orEmpty())
                return QuoteResult.Duplicate(fileName)
            }

            val merged = QuoteFormat.append(existing, bookTitle, block)
            source.writeSibling(ref, fileName, QuoteFormat.encode(merged))
            record(ref, fileName, bookTitle, merged)
            QuoteResult.Saved(fileName)
        } catch (e: CancellationException) {
            // 绝不要把 [CancellationException] 当作失败吞掉：结构化并发靠它展开。
            throw e
        } catch (e: Exception) {
            // 读写失败：放入待写队列，下次保存时再写出。
            pending.add(ref, bookTitle, block)
            QuoteResult.Queued(fileName, safeReason(e))
        }
    }

    /**
     * 重复时不写入，只读回现有文件并登记；读取失败则忽略。
     */
    private suspend fun recordExisting(source: BookSource, ref: BookRef, fileName: String, bookTitle: String) {
        // A failed read is ignored here because Duplicate is returned either way; only the
        // registry entry is skipped.
        val existing = try {
            source.readSibling(ref, fileName)?.let { QuoteFormat.decode(it) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        if (existing != null) {
            record(ref, fileName, bookTitle, existing)
        }
    }

    /**
     * 在注册表中登记引用文件，条目数由 [QuoteDocuments.parse] 解析 [content] 得出。
     */
    private fun record(ref: BookRef, fileName: String, bookTitle: String, content: String) {
        // Without a registry, the content is not parsed at all.
        val sink = registry ?: return
        // quoteCount counts every entry parsed from the whole content, so it includes blocks that
        // were merged from the queue.
        val quoteRef = QuoteFileRef(
            anchor = ref,
            fileName = fileName,
            bookTitle = bookTitle,
            quoteCount = QuoteDocuments.parse(content).entries.size,
            updatedMs = clock(),
        )
        // 登记失败不影响保存结果。
        runCatching { sink.record(quoteRef) }
    }
}
