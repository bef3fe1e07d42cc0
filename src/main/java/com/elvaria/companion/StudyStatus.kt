package com.elvaria.companion

/** Читаемое о выученном по книге. */
data class StudyStatus(
    val fileName: String,
    val studiedChunks: Int,
    val percent: Double,
)
