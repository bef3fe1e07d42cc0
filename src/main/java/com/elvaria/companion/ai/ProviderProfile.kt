package com.elvaria.companion.ai

data class ProviderProfile(
    val id: String,
    val name: String,
    val baseUrl: String,
    val apiKey: String,
    val model: String,
) {
    // Ключ не попадает в логи: apiKey всегда выводится как MASKED.
    override fun toString(): String =
        "ProviderProfile(id=$id, name=$name, baseUrl=$baseUrl, apiKey=$MASKED, model=$model)"

    companion object {
        const val MASKED = "***"
    }
}
