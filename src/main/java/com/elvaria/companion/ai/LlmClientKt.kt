@file:JvmName("LlmClientKt")

package com.elvaria.companion.ai

import org.json.JSONArray
import org.json.JSONObject

/**
 * Тело запроса в формате OpenAI-совместимого /chat/completions.
 */
internal fun chatBody(profile: ProviderProfile, messages: List<ChatMessage>): JSONObject =
    JSONObject()
        .put("model", profile.model)
        .put("messages", JSONArray().apply {
            for (m in messages) put(JSONObject().put("role", m.role).put("content", m.content))
        })
        .put("temperature", 0.3)
        // "include": true — чтобы в ответе было поле usage.cost; только для адресов
        // с учётом трат в USD.
        .apply { if (spendCurrencyFor(profile.baseUrl) == SpendCurrency.USD) put("usage", JSONObject().put("include", true)) }

/**
 * Как долго ждать перед повтором. Берём подсказку сервера, если она от 1 до 30 секунд,
 * иначе удваиваем с пределом — до восьми секунд с третьей попытки.
 */
internal fun retryDelayMs(attempt: Int, retryAfterHeader: String?): Long {
    // Only whole seconds are honoured; an HTTP-date or a value outside 1..30 falls back to
    // backoff.
    val hinted = retryAfterHeader?.toIntOrNull()?.takeIf { it in 1..30 }
    if (hinted != null) return hinted * 1_000L
    // 2000 shl 0..2 gives 2 s, 4 s, then 8 s for every later attempt.
    return BASE_RETRY_MS shl attempt.coerceIn(0, 2)
}

private const val BASE_RETRY_MS = 2_000L
