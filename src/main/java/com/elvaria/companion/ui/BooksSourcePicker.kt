/*
 * Builds a settings section where the user picks whether books come from a folder on an already
 * configured WebDAV server or from a folder on the phone, and keeps the chosen phone folder as a
 * URI string. section() must run first, because it creates every view that the other methods
 * touch. After that, bind() restores saved state, and selected(), webDavBooksPath() and
 * localBooksUri read the current choice back. The host activity has to forward onActivityResult
 * and onResume, which complete the two folder-picking paths: the system picker, and an own browser
 * reached after the all-files access screen.
 */
package com.elvaria.companion.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.elvaria.companion.R
import com.elvaria.companion.settings.BooksSourceType
import java.io.File

/**
 * Где лежат книги: на WebDAV (папка на уже подключённом сервере) или
 * «На телефоне» (локальная папка).
 */
class BooksSourcePicker(
    private val activity: Activity,
    private val onChanged: () -> Unit = {},
) {
    // False means WebDAV. Before bind, refresh shows the WebDAV controls, but neither segment
    // button is painted until select runs.
    private var isLocal = false
    // Blank means no phone folder has been chosen. showFolderName and both folder-handling paths
    // test it with isBlank.
    var localBooksUri = ""
        private set
    // Set before leaving for the all-files access screen so onResume can continue into the
    // browser. It stays true if the user returns without granting access, so a later grant still
    // opens the browser.
    private var awaitingAccess = false

    private lateinit var cloud: Button
    private lateinit var local: Button
    private lateinit var booksPath: EditText
    private lateinit var pathBlock: LinearLayout
    private lateinit var folderButton: Button
    private lateinit var folderLabel: TextView
    private lateinit var folderHint: TextView
    private lateinit var anyFolderButton: Button

    // Creates every view and assigns the lateinit fields. Calling bind, select or the getters
    // before this throws UninitializedPropertyAccessException.
    fun section(): LinearLayout {
        val section = activity.vertical(false)
        section.full(fieldLabel(activity, SOURCE_LABEL))
        // These must be assigned before segment() is called below, because segment() adds them to
        // its row.
        cloud = segmentButton(CLOUD_LABEL) { select(local = false) }
        local = segmentButton(LOCAL_LABEL) { select(local = true) }
        section.addView(segment(), LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = activity.dp(6) })

        booksPath = activity.input(BOOKS_PATH_HINT)
        // Пояснение про сервер — под полем, где вводится путь.
        val pathContent = activity.vertical(false).apply {
            full(booksPath)
            addView(activity.note(SERVER_NOTE), LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = activity.dp(6) })
        }
        pathBlock = labeled(activity, BOOKS_PATH_LABEL, pathContent)
        section.addView(pathBlock)

        folderButton = activity.primaryButton(PICK_FOLDER) { pickAnyFolder() }
        section.block(folderButton)
        folderLabel = activity.note(LOCAL_FOLDER_NONE)
        section.block(folderLabel)
        folderHint = activity.note(FOLDER_PICK_HINT)
        section.block(folderHint)
        // Системный выбор папки — для тех, кто не даёт доступ ко всем файлам.
        anyFolderButton = activity.secondaryButton(SYSTEM_PICKER_LABEL) { pickFolder() }
        section.block(anyFolderButton)
        refresh()
        return section
    }

    // Две равные половины в общей рамке.
    private fun segment() = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        background = inputBg(activity)
        val pad = activity.dp(4)
        setPadding(pad, pad, pad, pad)
        // Zero width with weight 1 gives each half an equal share whatever the label length. Only
        // the second half gets a start margin, so the gap appears once.
        addView(cloud, LinearLayout.LayoutParams(0, activity.dp(44), 1f))
        addView(local, LinearLayout.LayoutParams(0, activity.dp(44), 1f).apply {
            marginStart = activity.dp(4)
        })
    }

    // Текст кнопки не переносится: длинная подпись обрезается многоточием,
    // а сами кнопки остаются одинаковыми и с текстом по центру.
    private fun segmentButton(label: String, onClick: () -> Unit): Button =
        Button(activity).apply {
            text = label
            isAllCaps = false
            setSingleLine()
            ellipsize = TextUtils.TruncateAt.END
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            typeface = Fonts.body
            gravity = Gravity.CENTER
            minWidth = 0
            minHeight = 0
            setPadding(activity.dp(8), 0, activity.dp(8), 0)
            setOnClickListener { onClick() }
        }

    // The parameter shadows the field of the same name, hence this.local below. onChanged fires
    // here even when bind restores state, not only on a tap.
    private fun select(local: Boolean) {
        isLocal = local
        paint(cloud, !isLocal)
        paint(this.local, isLocal)
        refresh()
        onChanged()
    }

    // Выбранная ячейка — плашка аксента; невыбранная — просто текст в рамке.
    private fun paint(button: Button, selected: Boolean) {
        val corner = activity.dp(8).toFloat()
        if (selected) {
            button.setTextColor(activity.getColor(R.color.on_accent))
            button.typeface = Fonts.bodyBold
            button.background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = corner
                setColor(activity.getColor(R.color.accent))
            }
        } else {
            button.setTextColor(activity.getColor(R.color.text_muted))
            button.typeface = Fonts.body
            button.background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = corner
                setColor(Color.TRANSPARENT)
            }
        }
    }

    /** Подставить сохранённое состояние. */
    fun bind(source: BooksSourceType, uri: String) {
        localBooksUri = uri
        // Any source other than LOCAL selects WebDAV.
        select(local = source == BooksSourceType.LOCAL)
        showFolderName()
    }

    /** Текущий выбор источника — «На телефоне» или «WebDAV». */
    fun selected(): BooksSourceType =
        if (isLocal) BooksSourceType.LOCAL else BooksSourceType.WEBDAV

    /** Папка с книгами на WebDAV. */
    fun webDavBooksPath(): String = booksPath.text.toString().trim()

    /** Подставить папку с книгами WebDAV. */
    fun setWebDavBooksPath(path: String) = booksPath.setText(path)

    /** Результат системного выбора папки. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled picker or another request code leaves the current folder untouched.
        if (requestCode != REQUEST_PICK_BOOKS || resultCode != Activity.RESULT_OK) return
        val uri: Uri = data?.data ?: return
        // If the permission cannot be kept, both the previous folder and its access stay as they
        // were.
        if (!activity.takeFolderPermission(uri)) {
            alert(activity, ACCESS_DENIED)
            return
        }
        // У телефона одна папка с книгами — старый доступ к прежней отпускаем.
        if (localBooksUri.isNotBlank() && localBooksUri != uri.toString()) {
            activity.releaseFolderPermission(localBooksUri)
        }
        localBooksUri = uri.toString()
        showFolderName()
    }

    private fun pickFolder() = activity.openFolderPicker(REQUEST_PICK_BOOKS)

    // С «Доступом ко всем файлам» открываем свой обзор папок; без него
    // сначала просим доступ в системном экране.
    private fun pickAnyFolder() {
        // With access already granted, the browser opens at once and hands the chosen directory to
        // useFolder.
        if (AllFilesAccess.isGranted(activity)) {
            AllFilesAccess.browse(activity, ::useFolder)
            return
        }
        awaitingAccess = true
        AllFilesAccess.request(activity)
    }

    /** Вернулись из системного экрана — продолжаем в своём. */
    fun onResume() {
        if (awaitingAccess && AllFilesAccess.isGranted(activity)) {
            awaitingAccess = false
            AllFilesAccess.browse(activity, ::useFolder)
        }
    }

    // Unlike onActivityResult, this releases any stored URI without comparing it to the new one.
    // The new value is built from the file by uriOf rather than taken from a system picker.
    private fun useFolder(dir: File) {
        if (localBooksUri.isNotBlank()) activity.releaseFolderPermission(localBooksUri)
        localBooksUri = AllFilesAccess.uriOf(dir)
        showFolderName()
    }

    private fun refresh() {
        // The WebDAV path block and the four phone-folder controls are shown exclusively of each
        // other, depending on isLocal.
        pathBlock.visibility = if (isLocal) View.GONE else View.VISIBLE
        folderButton.visibility = if (isLocal) View.VISIBLE else View.GONE
        folderLabel.visibility = if (isLocal) View.VISIBLE else View.GONE
        folderHint.visibility = if (isLocal) View.VISIBLE else View.GONE
        anyFolderButton.visibility = if (isLocal) View.VISIBLE else View.GONE
    }

    private fun showFolderName() {
        folderLabel.text = if (localBooksUri.isBlank()) LOCAL_FOLDER_NONE else {
            // If no display name can be resolved, the raw URI string is shown after the prefix.
            val name = activity.folderDisplayName(localBooksUri) ?: localBooksUri
            "Папка: $name"
        }
    }

    private companion object {
        const val SOURCE_LABEL = "Где книги"
        const val CLOUD_LABEL = "WebDAV"
        const val LOCAL_LABEL = "На телефоне"
        const val BOOKS_PATH_LABEL = "Папка с книгами на WebDAV"
        const val BOOKS_PATH_HINT = "BOOKS"
        const val SERVER_NOTE = "Сервер и логин — в разделе „Подключение WebDAV“"
        const val PICK_FOLDER = "Выбрать папку с книгами"
        const val LOCAL_FOLDER_NONE = "Папка не выбрана"
        const val ACCESS_DENIED = "Нет доступа к папке — выберите её заново"

        /**
         * Request code passed to openFolderPicker and matched in onActivityResult. Both must use
         * this same value.
         */
        const val REQUEST_PICK_BOOKS = 41
    }
}
