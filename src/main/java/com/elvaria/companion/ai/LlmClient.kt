package com.elvaria.companion.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Вызов OpenAI-совместимого /chat/completions. Не знает о книгах — только о том,
 * что в API есть провайдер, ключ и модель.
 *
 * Стоимость запроса в USD, если провайдер её вернул, передаётся в колбэк onCost.
 */
class LlmClient(
    private val http: OkHttpClient,
    private val isServer: (String) -> Boolean = ScholiiServer::isServer,
    private val pause: suspend (Long) -> Unit = { delay(it) },
    private val onCost: (ProviderProfile, Double) -> Unit = { _, _ -> },
) {

    /**
     * Ответ чата. Повторяет запрос при 429 не больше MAX_RETRIES раз.
     */
    suspend fun chat(profile: ProviderProfile, messages: List<ChatMessage>): String =
        withContext(Dispatchers.IO) {
            // Only chat retries on 429; listModels calls execute directly and fails on the first
            // 429.
            val url = url(profile, CHAT_PATH)
            val body = chatBody(profile, messages).toString()

            val text = executeWithRetry(profile, url, body)
            val json = JSONObject(text)
            // cost лежит в usage, на верхнем уровне рядом с choices.
            val cost = json.optJSONObject("usage")?.optDouble("cost", Double.NaN)
                ?: Double.NaN
            // Cost is reported only when usage.cost is a finite number; a missing field becomes
            // NaN and is skipped.
            if (!cost.isNaN() && !cost.isInfinite()) onCost(profile, cost)
            // Throws only when choices or its first message is absent; a message without content
            // yields an empty string.
            json.optJSONArray("choices")
                ?.optJSONObject(0)?.optJSONObject("message")
                ?.optString("content")
                ?: throw LlmException("Пустой ответ модели")
        }

    /** Список моделей с GET /models — для пикера в настройках. */
    suspend fun listModels(profile: ProviderProfile): List<String> =
        withContext(Dispatchers.IO) {
            val text = execute(profile, url(profile, MODELS_PATH), body = null)
            // Without a data array the picker gets an empty list; entries that are not objects are
            // dropped.
            val data = JSONObject(text).optJSONArray("data") ?: return@withContext emptyList()
            (0 until data.length()).mapNotNull { data.optJSONObject(it)?.optString("id") }
        }

    /** Выполняет запрос, при 429 ждёт и повторяет. */
    private suspend fun executeWithRetry(profile: ProviderProfile, url: String, body: String): String {
        var attempt = 0
        // With MAX_RETRIES = 3 there are at most four attempts; any other status is rethrown at
        // once.
        while (true) {
            try {
                return execute(profile, url, body)
            } catch (e: LlmException) {
                if (e.code != HTTP_TOO_MANY || attempt >= MAX_RETRIES) throw e
                pause(retryDelayMs(attempt, e.retryAfter))
                attempt++
            }
        }
    }

    private fun execute(profile: ProviderProfile, url: String, body: String?): String {
        val request = Request.Builder()
            .url(url)
            .apply {
                if (body != null) post(body.toRequestBody(JSON)) else get()
                // A blank key sends no Authorization header at all, rather than an empty Bearer
                // value.
                if (profile.apiKey.isNotBlank()) {
                    header("Authorization", "Bearer ${profile.apiKey}")
                }
            }
            .build()

        val response = try {
            http.newCall(request).execute()
        } catch (e: Exception) {
            // Network failures carry code 0, so executeWithRetry never retries them.
            throw LlmException("Нет связи с ${url.toHttpUrl().host}: ${e.message}")
        }

        response.use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) {
                // Для своего сервера показываем его собственное сообщение об ошибке.
                if (isServer(profile.baseUrl)) {
                    // If the server body has no usable error message, the generic HTTP text below
                    // is thrown instead.
                    serverMessage(text)?.let { message ->
                        // 401 от своего сервера — код приглашения больше не действует.
                        val msg = if (r.code == 401)
                            "Код больше не действует. Введите код приглашения заново: Настройки → «Ввести код приглашения»."
                        else message
                        throw LlmException(msg, code = r.code, retryAfter = r.header("Retry-After"))
                    }
                }
                throw LlmException(
                    "HTTP ${r.code}: ${errorText(r.code, text)}",
                    code = r.code,
                    retryAfter = r.header("Retry-After"),
                )
            }
            return text
        }
    }

    /** Понятный текст ошибки: сообщение из тела или описание по коду. */
    private fun errorText(code: Int, bodyText: String): String {
        // The body may be empty or not JSON; a parse failure falls back to the code-based text.
        val parsed = runCatching {
            JSONObject(bodyText).optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
        }.getOrNull()
        return parsed
            ?: when (code) {
                401 -> "неверный API-ключ"
                HTTP_TOO_MANY -> "превышен лимит запросов"
                403 -> "доступ запрещён"
                404 -> "неверный адрес API или модель"
                else -> bodyText.take(200).ifBlank { "ответ сервера без текста" }
            }
    }

    /** Сообщение из {"error":{"message"}} ответа сервера, если оно есть и не пустое. */
    private fun serverMessage(bodyText: String): String? = runCatching {
        JSONObject(bodyText).optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
    }.getOrNull()

    private fun url(profile: ProviderProfile, path: String): String =
        profile.baseUrl.trimEnd('/') + path

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
        const val CHAT_PATH = "/chat/completions"
        const val MODELS_PATH = "/models"

        /** Сколько раз повторить запрос при 429. */
        const val MAX_RETRIES = 3
        const val HTTP_TOO_MANY = 429
    }
}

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
