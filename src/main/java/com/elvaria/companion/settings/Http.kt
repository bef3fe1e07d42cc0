/*
 * Holds a single OkHttpClient shared through the Http object, with a 15 s connect timeout and a
 * 120 s read timeout.
 */
package com.elvaria.companion.settings

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/** Общий OkHttp-клиент. */
object Http {
    private const val CONNECT_TIMEOUT_SEC = 15L
    private const val READ_TIMEOUT_SEC = 120L
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS)
        // Чтение ответа до 120 с.
        .readTimeout(READ_TIMEOUT_SEC, TimeUnit.SECONDS)
        .build()
}
