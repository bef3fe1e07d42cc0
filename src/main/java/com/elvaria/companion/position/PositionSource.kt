package com.elvaria.companion.position

/**
 * Источник ответа на вопрос «что сейчас открыто?».
 */
interface PositionSource {
    /**
     * Throws BookNotFoundException when the open book cannot be found or used.
     */
    @Throws(BookNotFoundException::class)
    suspend fun current(): OpenBook
}
