package com.elvaria.companion.source

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.elvaria.companion.book.BookParser
import com.elvaria.companion.position.BookNotFoundException
import java.io.FileNotFoundException
import java.io.IOException
import java.util.ArrayDeque

/**
 * Источник книг в папке, выбранной через SAF (OpenDocumentTree).
 *
 * Чтение и запись идут через ContentResolver.
 *
 * [BookRef.id] здесь — СТРОКА URI документа: `DocumentFile#getUri#toString()`,
 * [BookRef.parentId] — строка URI его папки.
 */
class LocalFolderSource(context: Context, treeUri: Uri) : BookSource {

    private val app: Context = context.applicationContext

    /** Корень дерева; `null` — `fromTreeUri` упал (битый/отозванный URI). */
    private val root: DocumentFile? = try {
        DocumentFile.fromTreeUri(app, treeUri)
    } catch (e: Throwable) {
        null
    }

    /**
     * URI папки → её [DocumentFile]. Наполняется обходом [find]/[listFiles]
     * и поиском в [parentOf], который сначала смотрит сюда.
     */
    private val dirs = HashMap<String, DocumentFile>()

    override suspend fun find(fileName: String): BookRef? {
        var level = listOf(requireRoot())
        // Breadth-first over levels 0..MAX_DEPTH inclusive. With MAX_DEPTH = 3 that is the root
        // plus three nested levels, so the shallowest match wins and deeper folders are never
        // listed once a level has one.
        repeat(MAX_DEPTH + 1) {
            if (level.isEmpty()) return null
            val next = ArrayList<DocumentFile>()
            val hits = ArrayList<BookRef>()
            for (dir in level) {
                // Caching each scanned folder lets parentOf resolve a returned ref's parentId
                // without a tree walk.
                dirs[dir.uri.toString()] = dir
                for (child in children(dir)) {
                    if (child.isDirectory) next.add(child)
                    else if (child.name == fileName) hits.add(ref(child, dir))
                }
            }
            // Спускаемся ТОЛЬКО если на текущем уровне книги нет.
            hits.firstOrNull()?.let { return it }
            level = next
        }
        return null
    }

    override suspend fun listBooks(maxDepth: Int): List<BookRef> =
        listFiles(maxDepth) { BookParser.isBook(it) }

    override suspend fun listFiles(
        maxDepth: Int,
        accept: (String) -> Boolean,
    ): List<BookRef> {
        val out = ArrayList<BookRef>()
        val queue = ArrayDeque<Pair<DocumentFile, Int>>()
        queue.addLast(requireRoot() to 0)
        while (queue.isNotEmpty()) {
            val (dir, depth) = queue.pollFirst() ?: break
            dirs[dir.uri.toString()] = dir
            for (child in children(dir)) {
                if (child.isDirectory) {
                    // The hidden-prefix rule applies only to folders; dot-named files in scanned
                    // folders still reach accept. maxDepth 0 lists only the root's own files.
                    if (depth < maxDepth && !child.name.orEmpty().startsWith(HIDDEN_PREFIX)) {
                        queue.addLast(child to depth + 1)
                    }
                } else if (accept(child.name.orEmpty())) {
                    out.add(ref(child, dir))
                }
            }
        }
        return out
    }

    override suspend fun read(ref: BookRef): ByteArray =
        open(ref.id) ?: throw readFailed()

    override suspend fun readSibling(ref: BookRef, name: String): ByteArray? {
        // The result is unused. This call makes a revoked or missing root fail with the no-access
        // message before the parent lookup can quietly return null.
        requireRoot()
        val parent = parentOf(ref.parentId) ?: return null
        val sibling = parent.findFile(name) ?: return null
        return open(sibling.uri.toString())
    }

    /**
     * Перезаписывает сестринский файл: если документа `name` ещё нет — создаёт
     * (`application/octet-stream`).
     */
    override suspend fun writeSibling(ref: BookRef, name: String, bytes: ByteArray) {
        requireRoot()
        // Unlike readSibling, a parent that can't be found here is an error, not null.
        val parent = parentOf(ref.parentId) ?: throw noAccess()
        val target = parent.findFile(name)
            ?: parent.createFile(OCTET_MIME, name)
            ?: throw noAccess()
        write(target, bytes)
    }

    /**
     * Документ-папка родителя по её URI. Сначала ищет в [dirs], затем
     * сравнивает с корнем, иначе — поиск по дереву [root] (до [MAX_DEPTH])
     * с запоминанием найденного в [dirs]; не найдено → `null`.
     */
    private fun parentOf(parentId: String): DocumentFile? {
        dirs[parentId]?.let { return it }
        val realRoot = root ?: return null
        if (realRoot.uri.toString() == parentId) return realRoot
        // Only hits are cached; a miss walks the tree again on every call.
        return findDir(realRoot, parentId, 0)?.also { dirs[parentId] = it }
    }

    /** DFS-поиск документа-папки с URI, равным [uri], в пределах одного дерева. */
    private fun findDir(start: DocumentFile, uri: String, depth: Int): DocumentFile? {
        // The depth check bounds recursion. A call at depth 0 checks the start's children, so
        // folders up to four levels below the start can be matched.
        if (depth > MAX_DEPTH) return null
        for (child in children(start)) {
            if (!child.isDirectory) continue
            if (child.uri.toString() == uri) return child
            findDir(child, uri, depth + 1)?.let { return it }
        }
        return null
    }

    // ---- детали ----

    /** Дети папки; SecurityException превращается в [BookNotFoundException] ("Нет доступа"). */
    private fun children(dir: DocumentFile): List<DocumentFile> = try {
        dir.listFiles().toList()
    } catch (e: SecurityException) {
        throw noAccess()
    }

    private fun ref(child: DocumentFile, parent: DocumentFile) = BookRef(
        id = child.uri.toString(),
        parentId = parent.uri.toString(),
        name = child.name.orEmpty(),
        size = child.length(),
        lastModifiedMs = child.lastModified(),
    )

    /** null — поток не открылся или файл не найден. */
    private fun open(uri: String): ByteArray? = try {
        // The whole document is read into memory. A null stream yields null, which read turns into
        // a read failure.
        app.contentResolver.openInputStream(Uri.parse(uri))?.use { it.readBytes() }
    } catch (e: SecurityException) {
        throw noAccess()
    } catch (e: FileNotFoundException) {
        null
    } catch (e: IOException) {
        throw readFailed()
    } catch (e: IllegalArgumentException) {
        throw readFailed()
    }

    /** `"wt"` (write-truncate): перезапись заменяет старое содержимое целиком. */
    private fun write(target: DocumentFile, bytes: ByteArray) {
        try {
            val out = app.contentResolver.openOutputStream(target.uri, "wt") ?: throw writeFailed()
            out.use { it.write(bytes) }
        } catch (e: SecurityException) {
            throw noAccess()
        } catch (e: IOException) {
            throw writeFailed()
        } catch (e: IllegalArgumentException) {
            throw writeFailed()
        }
    }

    /** Корень, если он существует и читается; иначе — "Нет доступа". */
    private fun requireRoot(): DocumentFile {
        val r = root ?: throw noAccess()
        val ok = try {
            // exists/canRead can throw once the grant is gone; any throw counts as no access.
            r.exists() && r.canRead()
        } catch (e: Throwable) {
            false
        }
        if (!ok) throw noAccess()
        return r
    }

    /**
     * Every failure is a BookNotFoundException; callers can tell the kinds apart only by the
     * message.
     */
    private fun noAccess() = BookNotFoundException(NO_ACCESS)
    private fun readFailed() = BookNotFoundException(READ_FAILED)
    private fun writeFailed() = BookNotFoundException(WRITE_FAILED)

    companion object {
        /** Глубина спуска [find] и [findDir]. */
        private const val MAX_DEPTH = 3

        /** Папки с этим префиксом (скрытые) не сканируются. */
        private const val HIDDEN_PREFIX = "."

        /** MIME создаваемого сестринского файла. */
        private const val OCTET_MIME = "application/octet-stream"

        private const val NO_ACCESS = "Нет доступа к папке с книгами — выберите её заново в настройках"
        private const val READ_FAILED = "Не удалось открыть файл книги"
        private const val WRITE_FAILED = "Не удалось записать файл"
    }
}
