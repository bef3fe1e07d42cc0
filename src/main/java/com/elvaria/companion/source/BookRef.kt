package com.elvaria.companion.source

/** Ссылка на файл в источнике книг. */
data class BookRef(
    val id: String,
    val parentId: String,
    val name: String,
    val size: Long,
    val lastModifiedMs: Long,
)
