/*
 * Holds the setup screen's helpers: suspend wrappers run book counting, Moon+ cache detection,
 * model listing and a model ping on Dispatchers.IO, and the results reach the UI as strings
 * through safeError and booksWord. Folder access is either a file URI handled by AllFilesAccess or
 * a SAF tree URI. For a tree URI, openFolderPicker starts the system picker, takeFolderPermission
 * persists the grant on the returned URI, and releaseFolderPermission gives it back.
 * showModelPickerDialog builds a searchable model list in code and hands the chosen id to a
 * callback.
 */
package com.elvaria.companion.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.documentfile.provider.DocumentFile
import com.elvaria.companion.R
import com.elvaria.companion.ai.ChatMessage
import com.elvaria.companion.ai.LlmClient
import com.elvaria.companion.ai.ProviderPreset
import com.elvaria.companion.ai.ProviderProfile
import com.elvaria.companion.dav.DavApi
import com.elvaria.companion.position.MoonPlusPositions
import com.elvaria.companion.settings.Http
import com.elvaria.companion.settings.Settings
import com.elvaria.companion.source.bookSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Число книг в выбранном источнике (считается в фоне). */
suspend fun countBooks(context: Context, settings: Settings): Int =
    withContext(Dispatchers.IO) { bookSource(context.applicationContext, settings).listBooks().size }

/** Автопоиск пути кэша Moon+ на вебдаве. */
suspend fun findMoonCache(dav: DavApi): String? = withContext(Dispatchers.IO) {
    MoonPlusPositions.detectCachePath(dav)
}

/**
 * Exceptions from listModels are not caught here, so network or provider errors reach the caller
 * of this suspend function.
 */
suspend fun fetchModels(profile: ProviderProfile): List<String> = withContext(Dispatchers.IO) {
    LlmClient(Http.client).listModels(profile)
}

/** Короткий запрос для проверки модели. */
const val LLM_PING = "Ответь одним словом: ок"

/**
 * Sends one user message, LLM_PING, and returns whatever text chat produces, so any reply proves
 * the profile and model answer.
 */
suspend fun pingModel(profile: ProviderProfile): String = withContext(Dispatchers.IO) {
    LlmClient(Http.client).chat(profile, listOf(ChatMessage("user", LLM_PING)))
}

/**
 * Falls back to toString() when the message is null or blank, then masks each non-blank secret
 * with "***". Blank entries are skipped because replacing an empty string would insert the mask
 * between every character.
 */
fun safeError(e: Throwable, secrets: List<String> = emptyList()): String {
    var msg = e.message?.takeIf { it.isNotBlank() } ?: e.toString()
    secrets.forEach { if (it.isNotBlank()) msg = msg.replace(it, "***") }
    return msg
}

/**
 * Chooses the Russian plural form by last digit and last two digits: 21 gives "книга", 11 gives
 * "книг", 23 gives "книги", 13 gives "книг", and 0 or 5 give "книг".
 */
fun booksWord(count: Int): String = when {
    count % 10 == 1 && count % 100 != 11 -> "книга"
    count % 10 in 2..4 && count % 100 !in 12..14 -> "книги"
    else -> "книг"
}

private const val MODEL_DIALOG_PADDING = 16
private const val MODEL_LIST_HEIGHT_DP = 320
private const val MODEL_LIST_SCREEN_SHARE = 0.55f

/**
 * With no preset the hint is hidden and loses its click handler. Otherwise it shows keyHint, and
 * it becomes an underlined accent-coloured link only when keyUrl is non-blank. Both branches reset
 * colour, underline and listener because the same TextView is rebound when the preset changes.
 */
fun TextView.bindPresetHint(preset: ProviderPreset?, onOpenLink: (String) -> Unit) {
    if (preset == null) {
        visibility = View.GONE
        setOnClickListener(null)
        isClickable = false
        return
    }
    text = preset.keyHint
    visibility = View.VISIBLE
    if (preset.keyUrl.isNotBlank()) {
        val url = preset.keyUrl
        setTextColor(context.getColor(R.color.accent))
        paint?.isUnderlineText = true
        isClickable = true
        isFocusable = true
        setOnClickListener { onOpenLink(url) }
    } else {
        setTextColor(context.getColor(R.color.text_muted))
        paint?.isUnderlineText = false
        setOnClickListener(null)
        isClickable = false
    }
}

const val FOLDER_PICK_HINT = "Понадобится разрешение «Доступ ко всем файлам»: «Схолии» только " +
        "читают книги и дописывают файл цитат рядом с книгой. Не хотите давать доступ — " +
        "выберите папку через системное окно (но «Загрузки» целиком оно выбрать не даёт, только подпапку)."

/** Подпись варианта системного выбора папки (SAF). */
const val SYSTEM_PICKER_LABEL = "Без доступа ко всем файлам (системный выбор)"

/** Права чтения и записи на выбранное дерево. */
private const val FOLDER_READ_WRITE = Intent.FLAG_GRANT_READ_URI_PERMISSION or
        Intent.FLAG_GRANT_WRITE_URI_PERMISSION

/**
 * The chosen tree comes back to the activity's result callback under requestCode, and it still
 * needs takeFolderPermission to survive a restart.
 */
fun Activity.openFolderPicker(requestCode: Int) {
    startActivityForResult(
        Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply { addFlags(FOLDER_READ_WRITE) },
        requestCode,
    )
}

/** Закрепить разрешение на выбранную папку: сначала чтение и запись, затем только чтение;
 * false, если не удалось ни то, ни другое. */
fun Activity.takeFolderPermission(uri: Uri): Boolean = try {
    // A read-write grant is tried first. If the provider refuses it with SecurityException, a
    // read-only grant is tried. False means neither could be persisted.
    contentResolver.takePersistableUriPermission(uri, FOLDER_READ_WRITE)
    true
} catch (_: SecurityException) {
    try {
        contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        true
    } catch (_: SecurityException) {
        false
    }
}

/**
 * File URIs have no persisted grant, so they return early. Release mirrors take: read-write first,
 * then read-only, and a missing grant is silently ignored.
 */
fun Activity.releaseFolderPermission(uri: String) {
    if (AllFilesAccess.isFileUri(uri)) return  // не SAF-токен — persist-разрешение не нужно
    val parsed = Uri.parse(uri)
    try {
        contentResolver.releasePersistableUriPermission(parsed, FOLDER_READ_WRITE)
    } catch (_: SecurityException) {
        try {
            contentResolver.releasePersistableUriPermission(parsed, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (_: SecurityException) {
            // разрешения уже нет — отзывать нечего.
        }
    }
}

/** Имя папки по URI для UI; null, если его не удалось получить. */
fun Activity.folderDisplayName(uriString: String): String? =
    if (AllFilesAccess.isFileUri(uriString)) AllFilesAccess.displayName(uriString)
    else runCatching { DocumentFile.fromTreeUri(this, Uri.parse(uriString))?.name }.getOrNull()

/**
 * Caps the list at the smaller of dp(MODEL_LIST_HEIGHT_DP) and 55% of screen height. For example,
 * if dp(320) yields 960 px on a 1000 px-tall screen, 0.55 × 1000 = 550, so the list gets 550 px.
 */
private fun modelListHeight(activity: Activity): Int =
    minOf(activity.dp(MODEL_LIST_HEIGHT_DP), (activity.resources.displayMetrics.heightPixels * MODEL_LIST_SCREEN_SHARE).toInt())

/**
 * The caller supplies all visible strings, and onPick runs at most once per dialog because a click
 * dismisses the dialog immediately.
 */
fun Activity.showModelPickerDialog(
    models: List<String>,
    title: String,
    searchHint: String,
    emptyText: String,
    onPick: (String) -> Unit,
) {
    val context = this
    val pad = dp(MODEL_DIALOG_PADDING)

    val root = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(pad, pad, pad, pad)
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    val search = input(searchHint).apply {
        root.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
    val empty = note(emptyText).apply {
        visibility = View.GONE
        root.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.topMargin = dp(6) })
    }
    val list = ListView(context).apply {
        root.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, modelListHeight(context)))
    }

    // current is shared by applyFilter and the click listener, so a clicked position always maps
    // into the filtered list, not the full one.
    var current = models
    list.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, current)

    val dialog = AlertDialog.Builder(context)
        .setTitle(title)
        .setView(root)
        .setNegativeButton("Отмена", null)
        .create()

    // Replaces the adapter on every keystroke. When nothing matches, the list is hidden and
    // emptyText is shown in its place.
    fun applyFilter(query: String) {
        current = filterModels(models, query)
        list.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, current)
        val isEmpty = current.isEmpty()
        empty.visibility = if (isEmpty) View.VISIBLE else View.GONE
        list.visibility = if (isEmpty) View.GONE else View.VISIBLE
    }

    search.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) = applyFilter(s?.toString().orEmpty())
        override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
        override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
    })
    // getOrNull guards against a position outside current, in which case the click is ignored.
    list.setOnItemClickListener { _, _, position, _ ->
        val choice = current.getOrNull(position) ?: return@setOnItemClickListener
        onPick(choice)
        dialog.dismiss()
    }

    // Resets the root height to WRAP_CONTENT after the dialog is shown so that the dialog sizes to
    // its content; only the ListView keeps a fixed height.
    dialog.showStyled()
    // После показа высота корня снова подстраивается под содержимое.
    root.layoutParams?.let { lp ->
        if (lp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            root.layoutParams = lp
        }
    }
}
