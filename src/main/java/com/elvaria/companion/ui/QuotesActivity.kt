package com.elvaria.companion.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.elvaria.companion.ai.InviteException
import com.elvaria.companion.ai.ScholiiServer
import com.elvaria.companion.quotes.PendingQuotes
import com.elvaria.companion.quotes.QuoteDocuments
import com.elvaria.companion.quotes.QuoteFileRef
import com.elvaria.companion.quotes.QuoteFormat
import com.elvaria.companion.quotes.QuoteRegistry
import com.elvaria.companion.quotes.QuoteSearch
import com.elvaria.companion.settings.EncryptedStore
import com.elvaria.companion.settings.Entitlement
import com.elvaria.companion.settings.SettingsRepository
import com.elvaria.companion.source.BookRef
import com.elvaria.companion.source.BookSource
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Список файлов цитат: поиск по книгам и цитатам, поиск файлов в источнике книг. */
class QuotesActivity : Activity() {

    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    internal val repository by lazy { SettingsRepository(EncryptedStore(this)) }
    internal val registryFile by lazy { File(filesDir, QuoteRegistry.FILE_NAME) }
    internal val pendingFile by lazy { File(filesDir, "pending-quotes.json") }
    internal var registry: QuoteRegistry? = null
    internal var pending: PendingQuotes? = null
    internal val missingKeys = mutableSetOf<String>()

    private lateinit var query: EditText
    private lateinit var list: LinearLayout
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fonts.init(applicationContext)
        val root = vertical()
        root.full(heading("Цитаты"))
        query = input("Поиск по книгам и цитатам").apply { addTextChangedListener(NewFieldWatcher { renderBooks() }) }
        root.block(query)
        root.block(secondaryButton("Найти файлы цитат") { scan() })
        status = note("").also { root.block(it) }
        list = vertical(false).also { root.block(it) }
        setContentView(scrolled(this, root))
    }

    override fun onResume() {
        super.onResume()
        ResumeInitJob(this).run()
        renderBooks()
        scope.launch {
            missingKeys.clear()
            missingKeys.addAll(CheckMissingFiles(this@QuotesActivity).run())
            renderBooks()
        }
        refreshPlan()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    internal fun currentRegistry(): QuoteRegistry = registry ?: QuoteRegistry(registryFile).also { registry = it }

    internal fun currentPending(): PendingQuotes = pending ?: PendingQuotes(pendingFile).also { pending = it }

    /** Прочитать найденный файл цитат; null — не прочитался. */
    internal suspend fun scanOne(source: BookSource, ref: BookRef): QuoteFileRef? {
        val bytes = runCatching { source.readSibling(ref, ref.name) }.getOrNull() ?: return null
        val doc = QuoteDocuments.parse(QuoteFormat.decode(bytes))
        return QuoteFileRef(ref, ref.name, QuoteFormat.titleOf(doc.header, ref.name), doc.entries.size, ref.lastModifiedMs)
    }

    private fun scan() {
        status.text = "Ищу файлы цитат…"
        scope.launch {
            try {
                val found = withContext(Dispatchers.IO) {
                    val source = createScanSource(this@QuotesActivity, loadScanSettings(this@QuotesActivity))
                    scanFound(FindQuoteFilesJob(source).run(), this@QuotesActivity, source)
                }
                MergeScannedJob(this@QuotesActivity, found).run()
                status.text = "Найдено файлов: ${found.size}"
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                status.text = safeError(e)
            }
            renderBooks()
        }
    }

    internal fun renderBooks() {
        val refs = LoadRefsJob(this).run()
        val q = query.text.toString().trim()
        if (q.isEmpty()) {
            show(SearchResult(refs, emptyList()), "Пока нет файлов цитат")
            return
        }
        scope.launch {
            val quotes = withContext(Dispatchers.IO) {
                val source = createScanSource(this@QuotesActivity, loadScanSettings(this@QuotesActivity))
                refs.flatMap { ref ->
                    val bytes = runCatching { source.readSibling(ref.anchor, ref.fileName) }.getOrNull()
                    val entries = bytes?.let { QuoteDocuments.parse(QuoteFormat.decode(it)).entries }.orEmpty()
                    entries.filter { QuoteDocuments.matches(it, q) }.map { ref to it }
                }
            }
            // Ответ на устаревший запрос не показываем.
            if (query.text.toString().trim() == q) show(SearchResult(QuoteSearch.booksMatching(refs, q), quotes), "Ничего не найдено")
        }
    }

    private fun show(result: SearchResult, emptyText: String) {
        list.removeAllViews()
        result.books.forEach { showBook(it) }
        result.quotes.forEach { (ref, entry) ->
            list.block(note("${QuoteSearch.displayTitle(ref)} · ${entry.place}\n«${entry.text}»" +
                (entry.note?.let { "\nЗаметка: $it" } ?: "")).apply { setOnClickListener { open(ref) } })
        }
        if (result.books.isEmpty() && result.quotes.isEmpty()) list.block(note(emptyText))
    }

    private fun showBook(ref: QuoteFileRef) {
        val gone = ref.key in missingKeys
        val line = "${QuoteSearch.displayTitle(ref)} · ${QuoteFormat.quotesCount(ref.quoteCount)}" +
            if (gone) " · файл пропал" else ""
        list.block(if (gone) secondaryButton(line) { confirmRemove(ref) } else primaryButton(line) { open(ref) })
    }

    private fun open(ref: QuoteFileRef) =
        startActivity(Intent(this, QuoteBookActivity::class.java).putExtra(QuoteBookActivity.EXTRA_KEY, ref.key))

    private fun confirmRemove(ref: QuoteFileRef) {
        AlertDialog.Builder(this)
            .setMessage("Файла «${ref.fileName}» больше нет рядом с книгой. Убрать из списка?")
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Убрать") { _, _ -> scope.launch { ConfirmRemoveJob(this@QuotesActivity, ref).run() } }
            .create().showStyled()
    }

    /** Обновить состояние тарифа по коду приглашения. */
    private fun refreshPlan() {
        val server = repository.load().profiles
            .firstOrNull { ScholiiServer.isServer(it.baseUrl) && it.apiKey.isNotBlank() } ?: return
        scope.launch {
            try {
                SaveBalanceJob(this@QuotesActivity, FetchBalanceJob(server).run()).run()
            } catch (e: InviteException) {
                if (e.code == Entitlement.STATUS_REVOKED || e.code == Entitlement.STATUS_EXPIRED) {
                    SaveStatusJob(this@QuotesActivity, e.code).run()
                }
            }
        }
    }
}
