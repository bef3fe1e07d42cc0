package com.elvaria.companion.source

/** Метаданные кэшированного файла: имя, размер, mtime. */
data class CachedFile(val name: String, val size: Long, val mtime: Long)
