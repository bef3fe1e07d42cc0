package com.elvaria.companion.quotes

import kotlinx.coroutines.sync.Mutex

/** Общий мьютекс для работы с файлом цитат. */
object QuoteFileLock {
    /**
     * The mutex is not reentrant: locking it again while already holding it suspends forever.
     */
    val mutex = Mutex()
}
