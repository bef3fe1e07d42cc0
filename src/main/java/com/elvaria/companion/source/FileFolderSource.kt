/*
 * Serves books from a folder on disk. The list and find methods walk the tree breadth-first from
 * root and wrap each matching file in a BookRef whose id and parentId are absolute paths. The read
 * and write methods turn those paths back into Files and pass each one through inside, a
 * canonical-path check, before any bytes move. Failures surface as BookNotFoundException carrying
 * a companion message, and each caught SecurityException becomes the no-access message.
 */
package com.elvaria.companion.source

import com.elvaria.companion.book.BookParser
import com.elvaria.companion.position.BookNotFoundException
import java.io.File
import java.io.IOException
import java.util.ArrayDeque

/**
 * [BookSource] backed by a plain file-system folder, using java.io only.
 *
 * Every returned [BookRef.id] is an absolute file path; [read]/[readSibling]/
 * [writeSibling] re-derive the File from that path and confine it to [root]
 * (a file can never escape the chosen folder via `..`).
 */
class FileFolderSource(private val root: File) : BookSource {

    override suspend fun listBooks(maxDepth: Int): List<BookRef> =
        listFiles(maxDepth) { BookParser.isBook(it) }

    /**
     * Root is depth 0, and a subfolder is queued only while its parent's depth is below maxDepth.
     * So maxDepth 0 yields only root's files, and maxDepth 1 adds one level. Folders starting with
     * a dot are skipped, but dot-files are still offered to accept.
     */
    override suspend fun listFiles(maxDepth: Int, accept: (String) -> Boolean): List<BookRef> {
        val out = mutableListOf<BookRef>()
        val queue: ArrayDeque<Pair<File, Int>> = ArrayDeque()
        queue.addLast(requireRoot() to 0)
        while (queue.isNotEmpty()) {
            val (dir, depth) = queue.pollFirst() ?: break
            for (child in children(dir)) {
                when {
                    child.isDirectory ->
                        if (depth < maxDepth && !child.name.startsWith(HIDDEN_PREFIX)) {
                            queue.addLast(child to depth + 1)
                        }
                    // Only non-directories reach this branch, and accept sees the bare file name,
                    // not the path.
                    accept(child.name) -> out += ref(child)
                }
            }
        }
        return out
    }

    override suspend fun find(fileName: String): BookRef? {
        // BFS by whole levels so a root-level book is found before anything deeper.
        var level = listOf(requireRoot())
        var depth = 0
        // Depth runs from 0 through 3, so at most root plus three nested levels are scanned.
        // Unlike listFiles, this search also enters dot-folders.
        while (level.isNotEmpty() && depth <= 3) {
            val next = mutableListOf<File>()
            for (dir in level) {
                for (child in children(dir)) {
                    when {
                        child.isDirectory -> next += child
                        // The first match wins, so among same-named files on one level the result
                        // follows the order listFiles returns.
                        child.name == fileName -> return ref(child)
                    }
                }
            }
            level = next
            depth++
        }
        return null
    }

    override suspend fun read(ref: BookRef): ByteArray {
        // A ref whose path resolves outside root is reported as a read failure, the same as an I/O
        // error.
        val file = inside(File(ref.id)) ?: throw readFailed()
        return try {
            file.readBytes()
        } catch (_: IOException) {
            throw readFailed()
        } catch (_: SecurityException) {
            throw noAccess()
        }
    }

    override suspend fun readSibling(ref: BookRef, name: String): ByteArray? {
        // Null covers three cases: a path outside root, no such regular file, and an I/O error.
        // Only a security denial throws.
        val file = inside(File(ref.parentId, name)) ?: return null
        return if (file.isFile) {
            try {
                file.readBytes()
            } catch (_: IOException) {
                null
            } catch (_: SecurityException) {
                throw noAccess()
            }
        } else {
            null
        }
    }

    override suspend fun writeSibling(ref: BookRef, name: String, bytes: ByteArray) {
        val file = inside(File(ref.parentId, name)) ?: throw writeFailed()
        try {
            file.writeBytes(bytes)
        } catch (_: IOException) {
            throw writeFailed()
        } catch (_: SecurityException) {
            throw noAccess()
        }
    }

    /** [file] only if its canonical path lies under [root]; null otherwise. */
    private fun inside(file: File): File? {
        // The trailing separator stops a sibling such as /books2 from matching root /books, and
        // canonical paths resolve .. before the test. Root itself never passes.
        val rootPath = root.canonicalPath + File.separator
        val filePath = file.canonicalPath
        return file.takeIf { filePath.startsWith(rootPath) }
    }

    /** Direct children, or empty if unreadable; an unreadable [root] throws "no access". */
    private fun children(dir: File): List<File> {
        return try {
            // A null listing for a subfolder just prunes that branch, but for root it means the
            // whole folder is unreachable.
            dir.listFiles()?.toList() ?: if (dir == root) throw noAccess() else emptyList()
        } catch (_: SecurityException) {
            throw noAccess()
        }
    }

    private fun requireRoot(): File {
        // This check runs first so that a missing or unreadable root fails with the no-access
        // message instead of returning an empty list.
        if (!root.isDirectory || !root.canRead()) throw noAccess()
        return root
    }

    private fun ref(file: File) = BookRef(
        id = file.absolutePath,
        parentId = file.parentFile?.absolutePath ?: "",
        name = file.name,
        size = file.length(),
        lastModifiedMs = file.lastModified(),
    )

    private fun noAccess() = BookNotFoundException(NO_ACCESS)
    private fun readFailed() = BookNotFoundException(READ_FAILED)
    private fun writeFailed() = BookNotFoundException(WRITE_FAILED)

    companion object {
        private const val HIDDEN_PREFIX = "."
        const val NO_ACCESS = "Нет доступа к папке с книгами — разрешите «Доступ ко всем файлам» или выберите папку заново в настройках"
        private const val READ_FAILED = "Не удалось открыть файл книги"
        private const val WRITE_FAILED = "Не удалось записать файл"
    }
}
