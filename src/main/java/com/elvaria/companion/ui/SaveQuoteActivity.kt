/*
 * Runs a bottom sheet that takes text selected elsewhere, finds where it sits in a book and saves
 * it with an optional note. onCreate reads the selection and hint from the intent and builds the
 * view tree. It then settles on one of three states: no selection, no book source configured, or
 * searching, which launches locate. locate and save both run their work through attempt on the IO
 * dispatcher and come back to the main thread to update views; save only goes ahead after a
 * successful locate has filled located and books. The coroutine scope is cancelled in onDestroy,
 * and settings come from a repository cached in the companion object across instances.
 */
package com.elvaria.companion.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.elvaria.companion.R
import com.elvaria.companion.position.BookNotFoundException
import com.elvaria.companion.position.Located
import com.elvaria.companion.quotes.PendingQuotes
import com.elvaria.companion.quotes.QuoteFormat
import com.elvaria.companion.quotes.QuoteRegistry
import com.elvaria.companion.quotes.QuoteResult
import com.elvaria.companion.quotes.QuoteSaver
import com.elvaria.companion.settings.BooksSourceType
import com.elvaria.companion.settings.EncryptedStore
import com.elvaria.companion.settings.KeyValueStore
import com.elvaria.companion.settings.Settings
import com.elvaria.companion.settings.SettingsRepository
import com.elvaria.companion.source.BookSource
import com.elvaria.companion.source.bookSource

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Экран «Сохранить цитату» в листе у нижнего края экрана.
 *
 * Принимает выделенный текст, показывает цитату и найденное место (через `PipelineProvider.locator`),
 * даёт заметку и кнопку «Сохранить»: сохранение — через [QuoteSaver]. Если не указано, где книги, —
 * просит открыть настройки.
 *
 * Разбор intent — в [selectionFrom], [sharedHintFrom], [isSharedFile].
 */
class SaveQuoteActivity : Activity() {

    /**
     * These are assigned inside buildUi, so nothing may touch them before
     * setContentView(buildUi()) has run in onCreate.
     */
    private lateinit var quoteView: TextView
    private lateinit var placeView: TextView
    private lateinit var settingsLink: TextView
    private lateinit var noteField: EditText
    private lateinit var saveButton: Button
    private lateinit var cancelButton: Button

    /**
     * An empty selection means nothing usable arrived; onCreate then stops before any settings
     * check or lookup.
     */
    private var selection: String = ""
    private var hint: String? = null
    /**
     * books is assigned before the lookup runs, so it can be non-null even when locate fails;
     * located stays null in that case, and that alone keeps save inert.
     */
    private var books: BookSource? = null
    private var located: Located? = null
    /**
     * The Main dispatcher lets results touch views directly; SupervisorJob keeps one failed child
     * from cancelling the other launches in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must come before buildUi, which reads Fonts.display and Fonts.body for its text
        // views.
        Fonts.init(applicationContext)
        setContentView(buildUi())
        // Full width, content height and pinned to the bottom, so the activity window reads as a
        // sheet; it is applied after the content view exists.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.BOTTOM)

        selection = selectionFrom(intent)
        hint = sharedHintFrom(intent)
        if (selection.isEmpty()) {
            showNoSelection(
                if (isSharedFile(intent)) {
                    "«Схолии» работают с выделенным текстом, а не с файлами. " +
                        "Выделите фрагмент в читалке и выберите «Схолии»."
                } else {
                    NO_SELECTION
                },
            )
            return
        }
        quoteView.text = selection

        // Быстрый синхронный гейт: нет «где книги» → сразу подсказка со ссылкой, локатор не трогаем.
        if (!hasBooksSource(settings(applicationContext))) {
            // In this state only the settings link offers a way forward; nothing in this class
            // re-runs the check, so the lookup does not start in this activity after settings
            // change.
            placeView.visibility = View.VISIBLE
            placeView.text = NEED_BOOKS_SOURCE
            settingsLink.visibility = View.VISIBLE
            saveButton.setEnabledStyled(false)
            return
        }

        settingsLink.visibility = View.GONE
        placeView.text = SEARCHING
        // Save stays disabled until showLocated enables it.
        saveButton.setEnabledStyled(false)
        locate()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    // ── Локация (вне главного потока) ─────────────────────────────────

    private fun locate() {
        scope.launch {
            // The block runs on IO via attempt, while onSuccess and onFailure run back on Main
            // because the launch itself is on the Main scope.
            attempt<Located> {
                val ctx = applicationContext
                val s = settings(ctx) // читаем на IO
                // Kept for save, which passes the same source to QuoteSaver rather than rebuilding
                // it.
                books = bookSource(ctx, s)
                PipelineProvider.locator(ctx, s).locate(selection, hint)
            }.onSuccess { showLocated(it) }
                .onFailure { showLocateError(it) }
        }
    }

    private fun showLocated(l: Located) {
        located = l
        val place = QuoteFormat.place(l.book, l.point)
        // An empty place string hides the line instead of leaving a blank row.
        if (place.isEmpty()) {
            placeView.visibility = View.GONE
        } else {
            placeView.visibility = View.VISIBLE
            placeView.text = place
        }
        settingsLink.visibility = View.GONE
        saveButton.setEnabledStyled(true)
    }

    private fun showLocateError(e: Throwable) {
        // Clearing located makes a later tap on Save a no-op even if a previous lookup had
        // succeeded.
        located = null
        placeView.visibility = View.VISIBLE
        placeView.text = describe(e)
        settingsLink.visibility = View.GONE
        saveButton.setEnabledStyled(false)
    }

    // ── Сохранение ────────────────────────────────────────────────────

    private fun save() {
        // Both guards are satisfied only after a successful locate; before that, a tap on Save
        // returns silently.
        val l = located ?: return
        val source = books ?: return
        // A blank or whitespace-only note becomes null, so "  " is saved as no note at all.
        val note = noteField.text.toString().takeIf { it.isNotBlank() }
        // Disabling both buttons and the note field keeps a second tap from starting a parallel
        // save or closing the sheet mid-write.
        setBusy(true)
        scope.launch {
            attempt {
                // A new saver is built on each save, over two files in the app's private files
                // directory.
                val saver = QuoteSaver(
                    pending = PendingQuotes(File(filesDir, PENDING_FILE)),
                    registry = QuoteRegistry(File(filesDir, "quote-files.json")),
                )
                saver.save(
                    source = source,
                    ref = l.ref,
                    book = l.book,
                    point = l.point,
                    text = selection,
                    note = note,
                )
            }.onSuccess { showSaved(it) }
                .onFailure {
                    // Re-enabling the form lets the user retry; the exception itself is only
                    // logged, and the toast stays generic.
                    setBusy(false)
                    Log.w(TAG, "save quote failed", it)
                    this@SaveQuoteActivity.toast(SAVE_FAILED)
                }
        }
    }

    /**
     * Saved and Queued close the sheet; only Duplicate keeps it open and re-enables the form.
     */
    private fun showSaved(result: QuoteResult) = when (result) {
        is QuoteResult.Saved -> {
            toast("✓ Добавлено в «${result.fileName}»")
            finish()
        }
        // Такая цитата уже есть — сообщаем и оставляем экран открытым.
        is QuoteResult.Duplicate -> {
            setBusy(false)
            toast("Эта цитата уже есть в «${result.fileName}»")
        }
        is QuoteResult.Queued -> {
            toast("Не удалось записать файл: ${result.reason}. Цитата сохранена и будет дописана при следующем сохранении")
            finish()
        }
    }

    private fun setBusy(busy: Boolean) {
        saveButton.setEnabledStyled(!busy)
        cancelButton.setEnabledStyled(!busy)
        noteField.isEnabled = !busy
    }

    /**
     * A BookNotFoundException is shown by its message, or by its toString when the message is
     * null; any other error is logged and replaced by LOCATE_FAILED.
     */
    private fun describe(e: Throwable): String = when (e) {
        is BookNotFoundException -> e.message ?: e.toString()
        else -> {
            Log.w(TAG, "locate failed", e)
            LOCATE_FAILED
        }
    }

    // ── UI ────────────────────────────────────────────────────────────

    private fun buildUi(): LinearLayout {
        val ctx: Context = this
        // The root caps its own height through maxHeightPx, which updateMaxHeight keeps in step
        // with the visible window.
        val root = MaxHeightLinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val pad = resources.getDimensionPixelSize(R.dimen.assist_card_margin)
            setPadding(pad, pad, pad, pad)
            // Ручка у верха карточки; видимость — по ресурсу `assist_sheet_handle`.
            addView(handleRow())
        }

        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = getDrawable(R.drawable.assist_card_bg)
        }

        // The form holds the heading, quote, place line and settings link, and it is the only part
        // that scrolls.
        val form = ctx.vertical().apply { block(heading("Сохранить цитату")) }
        // Цитата может быть абзацем: ограничиваем по строкам и даём прокрутку; касание
        // не отдаём родительскому ScrollView, чтобы прокручивалась сама цитата.
        quoteView = TextView(ctx).apply {
            textSize = 16f
            typeface = Fonts.display
            setLineSpacing(0f, 1f)
            setTextColor(getColor(R.color.text))
            maxLines = QUOTE_MAX_LINES
            isVerticalScrollBarEnabled = true
            isFocusable = true
            movementMethod = ScrollingMovementMethod.getInstance()
            // Returning false leaves the event to the TextView itself, so ScrollingMovementMethod
            // still scrolls the quote.
            setOnTouchListener { v, ev ->
                if (ev.action == MotionEvent.ACTION_DOWN || ev.action == MotionEvent.ACTION_MOVE) {
                    v.parent.requestDisallowInterceptTouchEvent(true)
                }
                false
            }
        }.also { form.block(it) }
        placeView = note("").also { form.block(it) }
        settingsLink = TextView(ctx).apply {
            text = SETTINGS
            textSize = 13f
            typeface = Fonts.body
            setTextColor(getColor(R.color.accent))
            setPadding(dp(8), dp(4), dp(8), dp(4))
            visibility = View.GONE
            // Opens settings on top of this sheet without finishing it.
            setOnClickListener { startActivity(Intent(this@SaveQuoteActivity, SettingsActivity::class.java)) }
        }.also { form.block(it) }

        // Форма прокручивается, а строка «Заметка» с кнопками — нет: они всегда видны.
        card.addView(
            ScrollView(ctx).apply { addView(form, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f),
        )
        // Строка «Заметка» (подпись + поле).
        val noteRow = ctx.vertical().apply {
            labeledFull("Заметка", labeledNoteField())
        }
        // The note row sits outside the ScrollView, so the weighted ScrollView above it absorbs
        // any height shortfall first.
        card.addView(noteRow, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        // Кнопки — отдельно от прокрутки; «Сохранить» как основное, «Отмена» как вторичное.
        cancelButton = ctx.secondaryButton(CANCEL) { finish() }
        // It starts disabled, and onCreate keeps it so until a location is found.
        saveButton = ctx.primaryButton(SAVE) { save() }.apply { setEnabledStyled(false) }
        noteRow.addView(
            ctx.buttonGroup(cancelButton, saveButton),
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) },
        )
        root.addView(card, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // This re-runs on every global layout, for example when the keyboard shrinks the visible
        // frame; the direct call below covers the first pass.
        root.viewTreeObserver.addOnGlobalLayoutListener { updateMaxHeight(root) }
        updateMaxHeight(root)
        return root
    }

    private fun labeledNoteField(): EditText {
        // Storing the field in noteField here is what lets save and setBusy reach it later.
        noteField = input(NOTE_HINT)
        return noteField
    }

    /**
     * Центрированная ручка у верха карточки листа. Видимость — по ресурсу `assist_sheet_handle`.
     */
    private fun handleRow(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        // With the resource false the row is GONE and takes no space at all.
        visibility = if (resources.getBoolean(R.bool.assist_sheet_handle)) View.VISIBLE else View.GONE
        val vPad = dp(6)
        setPadding(0, vPad, 0, vPad)
        addView(
            View(this@SaveQuoteActivity).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = dp(2).toFloat()
                    setColor(getColor(R.color.outline_strong))
                }
            },
            LinearLayout.LayoutParams(dp(36), dp(4)),
        )
    }

    /**
     * Ограничивает высоту карточки 90% видимой области окна; пересчитывается на каждом layout'е,
     * так как до первого layout'а размер области ещё неизвестен.
     */
    private fun updateMaxHeight(root: MaxHeightLinearLayout) {
        val frame = Rect()
        window.decorView.getWindowVisibleDisplayFrame(frame)
        val visibleHeight = frame.height()
        // Before the first layout the frame can be empty; the previous limit is kept then.
        if (visibleHeight <= 0) return
        // For example, a 2000 px visible frame gives a 1800 px cap.
        val maxHeight = (visibleHeight * 0.9).toInt()
        // Only a changed value triggers requestLayout; otherwise the global layout listener would
        // request a new layout on every pass and never settle.
        if (root.maxHeightPx != maxHeight) {
            root.maxHeightPx = maxHeight
            root.requestLayout()
        }
    }

    /**
     * The message replaces the quote text, and with Save disabled the sheet can only be cancelled.
     */
    private fun showNoSelection(text: String) {
        quoteView.text = text
        placeView.visibility = View.GONE
        settingsLink.visibility = View.GONE
        saveButton.setEnabledStyled(false)
    }

    // ── Состояние ─────────────────────────────────────────────────────

    private suspend fun <T> attempt(block: suspend () -> T): Result<T> =
        try {
            // Switches to IO for the block and resumes on the caller's dispatcher, which is Main
            // for both callers here.
            Result.success(withContext(Dispatchers.IO) { block() })
        } catch (e: Exception) {
            // Cancellation (the sheet closed) propagates, so no failure is shown on a destroyed
            // screen.
            if (e is CancellationException) throw e
            // Every other exception becomes a failed Result, so callers handle errors only through
            // onFailure.
            Result.failure(e)
        }

    private fun settings(ctx: Context): Settings = repository(ctx).load()

    /**
     * Builds the repository once over EncryptedStore with the application context and stores it in
     * cachedRepository; later calls and later instances of this activity reuse it.
     */
    private fun repository(ctx: Context): SettingsRepository {
        val cached = cachedRepository
        if (cached != null) return cached
        val store: KeyValueStore = EncryptedStore(ctx.applicationContext)
        return SettingsRepository(store).also { cachedRepository = it }
    }

    internal companion object {
        /**
         * Shared by every instance of the activity, and internal, so other code in the module can
         * read or replace it.
         */
        var cachedRepository: SettingsRepository? = null

        const val TAG = "SaveQuote"
        const val PENDING_FILE = "pending-quotes.json"
        /**
         * A quote longer than six lines scrolls inside its own view instead of stretching the
         * form.
         */
        const val QUOTE_MAX_LINES = 6

        const val TITLE = "Сохранить цитату"
        const val SAVE = "Сохранить"
        const val CANCEL = "Отмена"
        const val SETTINGS = "Настройки"
        const val NOTE_LABEL = "Заметка"
        const val NOTE_HINT = "Заметка (необязательно)"
        const val SEARCHING = "Ищу место в книге…"
        const val LOCATE_FAILED = "Не удалось найти место в книге. Проверьте настройки и подключение."
        const val NO_SELECTION = "Нет выделенного текста"
        const val NEED_BOOKS_SOURCE = "Сначала укажите в настройках, где книги"
        const val SAVE_FAILED = "Не удалось сохранить цитату. Проверьте подключение."
    }
}

/** Указано ли, где книги: гейт обоих экранов выделения. */
internal fun hasBooksSource(s: Settings): Boolean = when (s.booksSource) {
    // Each source type counts as set only when its own location string is non-blank; the value for
    // the other type is ignored.
    BooksSourceType.WEBDAV -> s.dav.baseUrl.isNotBlank()
    BooksSourceType.LOCAL -> s.localBooksUri.isNotBlank()
}
