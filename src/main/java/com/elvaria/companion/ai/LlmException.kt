package com.elvaria.companion.ai

/**
 * code 0 means no HTTP status applies, such as a network failure or an empty model reply.
 */
class LlmException(
    message: String,
    val code: Int = 0,
    /** Заголовок Retry-After, если сервер его прислал. */
    val retryAfter: String? = null,
) : Exception(message)
