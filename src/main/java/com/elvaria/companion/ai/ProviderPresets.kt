/*
 * Keeps a fixed list of provider presets and looks one up by base URL, ignoring letter case and
 * trailing slashes; the lookup returns null when no preset matches.
 */
package com.elvaria.companion.ai

object ProviderPresets {

    val ALL = listOf(
        ProviderPreset(
            id = "routerai",
            title = "RouterAI",
            baseUrl = "https://routerai.ru/api/v1",
            keyHint = "Ключ — в личном кабинете RouterAI",
            keyUrl = "https://routerai.ru",
        ),
        ProviderPreset(
            id = "openrouter",
            title = "OpenRouter",
            baseUrl = "https://openrouter.ai/api/v1",
            keyHint = "Ключ — openrouter.ai → Keys",
            keyUrl = "https://openrouter.ai/keys",
        ),
        ProviderPreset(
            id = "custom",
            title = "Другой (OpenAI-совместимый)",
            baseUrl = "",
            keyHint = "Адрес API и ключ вашего провайдера",
            keyUrl = "",
        ),
    )

    fun byBaseUrl(url: String): ProviderPreset? {
        val norm = url.trim().trimEnd('/')
        return ALL.firstOrNull { it.baseUrl.trimEnd('/').equals(norm, ignoreCase = true) }
    }
}
