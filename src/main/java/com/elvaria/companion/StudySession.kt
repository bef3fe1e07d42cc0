package com.elvaria.companion

import com.elvaria.companion.position.LocateVia
import com.elvaria.companion.study.ChunkNotes

/**
 * Карта уже выученного плюс то, что пришло сейчас, и как именно найдено место.
 */
data class StudySession(
    val bookKey: String,
    val read: List<String>,
    val notes: List<ChunkNotes>,
    val current: List<String>,
    val percent: Double,
    val bookId: String = "",
    val annotation: String = "",
    val series: String = "",
    val seriesNumber: Int? = null,
    val selection: String = "",
    val via: LocateVia = LocateVia.SELECTION,
)
