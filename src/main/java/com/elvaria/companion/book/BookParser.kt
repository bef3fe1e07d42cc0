package com.elvaria.companion.book

import java.io.ByteArrayInputStream
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

object BookParser {
    /** Dispatches by extension: .epub — directly; a ZIP (by extension or by signature)
     *  not named .fb2.zip is an epub if it holds container.xml, otherwise the first .fb2
     *  inside is read; everything else goes through FB2. */
    fun parse(fileName: String, bytes: ByteArray): Book {
        val name = fileName.lowercase()
        return when {
            name.endsWith(".epub") -> EpubParser.parse(bytes)
            // The signature check catches archives whose name lacks a .zip extension.
            name.endsWith(".zip") || startsWithZip(bytes) ->
                if (!name.endsWith(".fb2.zip") && hasContainerXml(bytes)) {
                    EpubParser.parse(bytes)
                } else {
                    val fb2 = extractFirstFb2(bytes)
                        ?: throw IllegalArgumentException("В архиве нет FB2-книги")
                    Fb2Parser.parse(fb2)
                }
            else -> Fb2Parser.parse(bytes)
        }
    }

    /** Whether a file is a book that can be loaded at all (by extension — before reading). */
    fun isBook(name: String): Boolean {
        // Unlike parse, this does not accept a bare .zip.
        val n = name.lowercase()
        return n.endsWith(".fb2") || n.endsWith(".fb2.zip") || n.endsWith(".epub")
    }

    private fun startsWithZip(bytes: ByteArray): Boolean =
        bytes.size >= 4 && bytes[0] == 0x50.toByte() && bytes[1] == 0x4B.toByte() &&
            bytes[2] == 0x03.toByte() && bytes[3] == 0x04.toByte()

    /** Does the archive hide the epub META-INF/container.xml. */
    private fun hasContainerXml(bytes: ByteArray): Boolean = try {
        // An unreadable archive counts as having no container, and the FB2 branch then reads it
        // again.
        ZipInputStream(ByteArrayInputStream(bytes)).use {
            var entry: ZipEntry? = it.nextEntry
            var found = false
            while (entry != null) {
                if (entry.name == "META-INF/container.xml") {
                    found = true
                    break
                }
                entry = it.nextEntry
            }
            found
        }
    } catch (_: Exception) {
        false
    }

    private fun extractFirstFb2(bytes: ByteArray): ByteArray? {
        ZipInputStream(ByteArrayInputStream(bytes)).use {
            var entry: ZipEntry? = it.nextEntry
            while (entry != null) {
                // The name match ignores case. readBytes returns only the current entry's data,
                // taking the first match in archive order.
                if (entry.name.lowercase().endsWith(".fb2")) return it.readBytes()
                entry = it.nextEntry
            }
        }
        return null
    }
}
