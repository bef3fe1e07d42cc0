package com.elvaria.companion.position

/**
 * Что известно о текущей книге, без открытия файла: имя и подсказка к позиции.
 * [fileName] — как книга называется в хранилище (включая расширение).
 */
data class OpenBook(val fileName: String, val hint: PositionHint)
