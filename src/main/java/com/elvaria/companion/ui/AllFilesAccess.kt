package com.elvaria.companion.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import java.io.File

/**
 * Доступ ко всем файлам устройства: запрос разрешения и простой файловый браузер
 * для выбора папки. Выбранная папка хранится как file:// путь.
 */
object AllFilesAccess {

    /** request-код для путей READ/WRITE EXTERNAL_STORAGE (SDK < 30). */
    const val REQUEST_CODE = 43

    private const val REQUEST_TITLE = "Доступ ко всем файлам"

    private const val REQUEST_MESSAGE =
        "Android не даёт выбрать некоторые папки (например, «Загрузки» целиком) " +
            "обычным способом. С доступом ко всем файлам можно указать любую папку. " +
            "«Схолии» только читают книги и дописывают файл цитат рядом с книгой — " +
            "другие файлы не трогают.\n\n" +
            "В открывшемся экране включите разрешение и вернитесь назад."

    private const val NO_SYSTEM_SCREEN =
        "Не удалось открыть экран разрешения. Откройте Настройки → Приложения → " +
            "Схолии → Разрешения → Файлы."

    /** Выдано ли разрешение. SDK < 30 — рантайм-разрешение на чтение. */
    fun isGranted(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
        }

    /**
     * Спросить разрешение. Показывает объясняющий диалог и, по «Разрешить»,
     * ведёт на экран Android.
     */
    fun request(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(REQUEST_TITLE)
            .setMessage(REQUEST_MESSAGE)
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Разрешить") { _, _ -> openSystemScreen(activity) }
            .create().showStyled()
    }

    private fun openSystemScreen(activity: Activity) {
        // Below API 30 there is no all-files screen, so ordinary runtime permissions are
        // requested; the result arrives in the activity under REQUEST_CODE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            activity.requestPermissions(
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                ),
                REQUEST_CODE,
            )
            return
        }
        val specific = Intent(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.parse("package:${activity.packageName}"),
        )
        // Tries the app-specific settings screen first, then the general all-files list, and falls
        // back to written instructions if neither exists.
        try {
            activity.startActivity(specific)
        } catch (e: ActivityNotFoundException) {
            try {
                activity.startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
            } catch (e2: ActivityNotFoundException) {
                alert(activity, NO_SYSTEM_SCREEN)
            }
        }
    }

    /** Является ли значение file:// путём. */
    fun isFileUri(uri: String): Boolean = uri.startsWith("file:")

    /** URI значения для папки. */
    fun uriOf(dir: File): String = Uri.fromFile(dir).toString()

    private fun fileOf(uri: String): File? = Uri.parse(uri).path?.let { File(it) }

    /**
     * Человеческое имя для показа. Для папки во «внутренней памяти» даём полный
     * путь «Память телефона/Download/...», а не только последний сегмент.
     * Возвращает null, если у URI нет пути.
     */
    fun displayName(uri: String): String? {
        val dir = fileOf(uri) ?: return null
        val storage = Environment.getExternalStorageDirectory().absolutePath
        // Example: storage "/storage/emulated/0" and dir ".../0/Download/Books" give
        // "Download/Books", shown as "Память телефона/Download/Books"; the root itself gives an
        // empty rel.
        val rel = dir.absolutePath.removePrefix(storage).trim('/')
        return if (rel.isEmpty()) STORAGE_NAME else "$STORAGE_NAME/$rel"
    }

    private const val STORAGE_NAME = "Память телефона"

    /**
     * Открыть обычный файловый браузер с нижней кнопкой «Выбрать эту папку».
     * Стартует в «Загрузках», если такая папка есть, иначе в корне внутренней памяти.
     * Навигация вверх ограничена корнем внутренней памяти.
     */
    fun browse(activity: Activity, onPick: (File) -> Unit) {
        val storage = Environment.getExternalStorageDirectory()
        // Falls back to the storage root when there is no Downloads folder.
        val start = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            .takeIf { it.isDirectory } ?: storage
        show(activity, storage, start, onPick)
    }

    /** Показать одну папку: подпапки + «⬆ Наверх» + нижняя кнопка «Выбрать эту папку». */
    private fun show(activity: Activity, storage: File, dir: File, onPick: (File) -> Unit) {
        // Hidden folders (names starting with a dot) are skipped. listFiles returns null for an
        // unreadable folder, which then shows only "Up".
        val subdirs = dir.listFiles { f -> f.isDirectory && !f.name.startsWith(".") }
            ?.sortedBy { it.name.lowercase() } ?: emptyList()

        // Parent is null at the storage root, so the browser never climbs above internal storage;
        // also null for a filesystem root.
        val parent = dir.parentFile?.takeIf { dir != storage }

        val items = buildList {
            if (parent != null) add("⬆ Наверх")
            subdirs.forEach { add("\uD83D\uDCC1 ${it.name}") }
        }

        val dialog = AlertDialog.Builder(activity)
            .setTitle(displayName(uriOf(dir)) ?: dir.absolutePath)
            .setAdapter(menuAdapter(activity, items)) { _, which ->
                // При наличии «⬆ Наверх» он занимает первую позицию списка
                val target = when {
                    parent != null && which == 0 -> parent
                    // With "Up" at position 0, subfolders shift by one: which = 3 selects
                    // subdirs[2].
                    parent != null -> subdirs[which - 1]
                    else -> subdirs[which]
                }
                // A list dialog closes when an item is tapped, so each level opens as a new
                // dialog.
                show(activity, storage, target, onPick)
            }
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Выбрать эту папку") { _, _ -> onPick(dir) }
        dialog.create().showStyled()
    }
}
