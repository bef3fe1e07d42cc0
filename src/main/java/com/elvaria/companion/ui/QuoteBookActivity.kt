package com.elvaria.companion.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.elvaria.companion.R
import com.elvaria.companion.quotes.QuoteBlock
import com.elvaria.companion.quotes.QuoteDocument
import com.elvaria.companion.quotes.QuoteDocuments
import com.elvaria.companion.quotes.QuoteFileLock
import com.elvaria.companion.quotes.QuoteFileRef
import com.elvaria.companion.quotes.QuoteFormat
import com.elvaria.companion.quotes.QuoteRegistry
import com.elvaria.companion.quotes.QuoteSearch
import com.elvaria.companion.quotes.QuoteSelection
import com.elvaria.companion.quotes.RemovedEntry
import com.elvaria.companion.settings.EncryptedStore
import com.elvaria.companion.settings.PlanSummary
import com.elvaria.companion.settings.SettingsRepository
import com.elvaria.companion.source.BookSource
import com.elvaria.companion.source.bookSource
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Один файл цитат: записи, заметки, выбор, копирование, отправка и удаление с отменой. */
class QuoteBookActivity : Activity() {

    /** Итог записи в файл цитат. */
    sealed class WriteResult {
        data class Written(val doc: QuoteDocument, val removed: List<RemovedEntry> = emptyList()) : WriteResult()
        object NotFound : WriteResult()
        data class Failed(val reason: String) : WriteResult()
    }

    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    internal val repository by lazy { SettingsRepository(EncryptedStore(this)) }
    internal val registry by lazy { QuoteRegistry(File(filesDir, QuoteRegistry.FILE_NAME)) }

    private var ref: QuoteFileRef? = null
    private var entries: List<QuoteBlock.Entry> = emptyList()
    private var selection = QuoteSelection()

    private lateinit var title: TextView
    private lateinit var status: TextView
    private lateinit var selectionBar: LinearLayout
    private lateinit var undo: Button
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fonts.init(applicationContext)
        val root = vertical()
        title = heading("Цитаты").also { root.full(it) }
        status = note("").also { root.block(it) }
        selectionBar = vertical(false).apply {
            visibility = View.GONE
            block(buttonGroup(
                secondaryButton("Все", SelectAllAction(this@QuoteBookActivity)),
                secondaryButton("Снять", ClearSelectionAction(this@QuoteBookActivity)),
            ))
            block(buttonGroup(
                secondaryButton("Копировать", CopySelectedAction(this@QuoteBookActivity)),
                secondaryButton("Поделиться", ShareSelectedAction(this@QuoteBookActivity)),
                primaryButton("Удалить", ConfirmDeleteSelectedAction(this@QuoteBookActivity)),
            ))
        }
        root.block(selectionBar)
        undo = secondaryButton("Вернуть удалённое") {}.apply { visibility = View.GONE }.also { root.block(it) }
        list = vertical(false).also { root.block(it) }
        setContentView(scrolled(this, root))
        load(intent.getStringExtra(EXTRA_KEY).orEmpty())
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (selection.active) ClearSelectionOnBackAction(this)() else super.onBackPressed()
    }

    private fun load(key: String) {
        scope.launch {
            // Проверка доступа: без действующего тарифа файл не читается.
            if (!ActiveReaderCheck(this@QuoteBookActivity)()) {
                status.text = PlanSummary.line(repository.load(), System.currentTimeMillis()) +
                    "\nКнига цитат доступна с действующим кодом приглашения."
                list.block(TextView(this@QuoteBookActivity).apply {
                    text = "Настройки"
                    setTextColor(getColor(R.color.accent))
                    setOnClickListener { startActivity(Intent(this@QuoteBookActivity, SettingsActivity::class.java)) }
                })
                return@launch
            }
            val found = withContext(Dispatchers.IO) { FindQuoteRef(this@QuoteBookActivity, key)() }
            if (found == null) {
                status.text = "Файл цитат не найден в списке"
                return@launch
            }
            ref = found
            title.text = QuoteSearch.displayTitle(found)
            try {
                val (_, doc) = withContext(Dispatchers.IO) { LoadFreshResult(this@QuoteBookActivity, found)() }
                show(doc)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                status.text = "Не удалось прочитать файл: ${safeError(e)}"
            }
        }
    }

    /** Файл читается заново из источника книг. */
    internal suspend fun readFresh(ref: QuoteFileRef): Pair<BookSource, QuoteDocument> {
        val source = bookSource(this, repository.load())
        val bytes = source.readSibling(ref.anchor, ref.fileName) ?: throw FileNotFoundException(ref.fileName)
        return source to QuoteDocuments.parse(QuoteFormat.decode(bytes))
    }

    /** Под общим замком: перечитать, изменить, записать и обновить счётчик в реестре. */
    private suspend fun write(ref: QuoteFileRef, change: (QuoteDocument) -> Pair<QuoteDocument, List<RemovedEntry>>?): WriteResult =
        withContext(Dispatchers.IO) {
            QuoteFileLock.mutex.withLock {
                try {
                    val (source, doc) = readFresh(ref)
                    val (updated, removed) = change(doc) ?: return@withLock WriteResult.NotFound
                    source.writeSibling(ref.anchor, ref.fileName, QuoteFormat.encode(QuoteDocuments.render(updated)))
                    registry.merge(listOf(ref.copy(quoteCount = updated.entries.size)))
                    WriteResult.Written(updated, removed)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    WriteResult.Failed(safeError(e))
                }
            }
        }

    internal suspend fun writeNote(ref: QuoteFileRef, target: QuoteBlock.Entry, note: String, occurrence: Int): WriteResult =
        write(ref) { doc ->
            if (QuoteDocuments.indexOf(doc, target, occurrence) < 0) null
            else QuoteDocuments.withNote(doc, target, note, occurrence) to emptyList()
        }

    internal suspend fun writeDeleteMany(ref: QuoteFileRef, targets: List<Pair<QuoteBlock.Entry, Int>>): WriteResult =
        write(ref) { doc -> QuoteDocuments.withoutAll(doc, targets)?.let { it.doc to it.removed } }

    internal suspend fun writeRestoreAll(ref: QuoteFileRef, removed: List<RemovedEntry>): WriteResult =
        write(ref) { doc -> QuoteDocuments.restoredAll(doc, removed) to emptyList() }

    private fun show(doc: QuoteDocument) {
        entries = doc.entries
        selection = selection.clamped(entries.size)
        status.text = QuoteFormat.quotesCount(entries.size)
        render()
    }

    private fun render() {
        list.removeAllViews()
        selectionBar.visibility = if (selection.active) View.VISIBLE else View.GONE
        entries.forEachIndexed { i, e ->
            val picked = i in selection.positions
            val view = note((if (picked) "✓ " else "") + listOfNotNull(e.place.ifBlank { null }, "«${e.text}»",
                e.note?.let { "Заметка: $it" }).joinToString("\n")).apply {
                if (picked) setBackgroundColor(getColor(R.color.outline_strong))
                setOnClickListener { if (selection.active) toggle(i) else editNote(i) }
                setOnLongClickListener { toggle(i); true }
            }
            list.block(view)
        }
    }

    private fun toggle(position: Int) {
        selection = selection.toggled(position)
        render()
    }

    /** Номер повтора записи среди одинаковых выше неё. */
    private fun occurrence(position: Int): Int =
        entries.take(position).count { QuoteDocuments.sameEntry(it, entries[position]) }

    private fun editNote(position: Int) {
        val current = ref ?: return
        val entry = entries[position]
        val field = input("Заметка").apply { setText(entry.note.orEmpty()) }
        AlertDialog.Builder(this)
            .setTitle("Заметка")
            .setView(field)
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Сохранить") { _, _ ->
                scope.launch {
                    handle(SaveNoteResult(this@QuoteBookActivity, current, entry, field.text.toString(), occurrence(position))())
                }
            }
            .create().showStyled()
    }

    private fun handle(result: WriteResult) {
        when (result) {
            is WriteResult.Written -> show(result.doc)
            WriteResult.NotFound -> {
                alert(this, "Запись изменилась в файле — список обновлён")
                val current = ref ?: return
                scope.launch { runCatching { show(withContext(Dispatchers.IO) { readFresh(current) }.second) } }
            }
            is WriteResult.Failed -> alert(this, "Не удалось записать файл: ${result.reason}")
        }
    }

    private fun selectedEntries(): List<QuoteBlock.Entry> = selection.sorted().mapNotNull { entries.getOrNull(it) }

    internal fun clearSelection() {
        selection = QuoteSelection()
        render()
    }

    internal fun selectAll() {
        selection = selection.all(entries.size)
        render()
    }

    private fun selectedText(): String = QuoteFormat.shareTextMany(selectedEntries(), title.text.toString())

    internal fun copySelected() {
        val clipboard = getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText(title.text, selectedText()))
        toast("Скопировано")
    }

    internal fun shareSelected() {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, selectedText())
        runCatching { startActivity(Intent.createChooser(send, "Поделиться")) }
    }

    internal fun confirmDeleteSelected() {
        val current = ref ?: return
        val targets = selection.sorted().map { entries[it] to occurrence(it) }
        if (targets.isEmpty()) return
        AlertDialog.Builder(this)
            .setMessage("Удалить ${QuoteFormat.quotesCount(targets.size)}?")
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Удалить") { _, _ ->
                scope.launch {
                    val result = DeleteQuotesResult(this@QuoteBookActivity, current, targets)()
                    if (result is WriteResult.Written) {
                        selection = QuoteSelection()
                        offerUndo(current, result.removed)
                    }
                    handle(result)
                }
            }
            .create().showStyled()
    }

    private fun offerUndo(current: QuoteFileRef, removed: List<RemovedEntry>) {
        undo.visibility = View.VISIBLE
        undo.setOnClickListener {
            undo.visibility = View.GONE
            scope.launch { handle(UndoDeleteResult(this@QuoteBookActivity, current, removed)()) }
        }
    }

    companion object {
        const val EXTRA_KEY = "quote_file_key"
    }
}
