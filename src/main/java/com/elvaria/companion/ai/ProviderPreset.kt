/*
 * Describes one selectable API provider: its base address and where to get its key.
 */
package com.elvaria.companion.ai

data class ProviderPreset(
    val id: String,
    val title: String,
    val baseUrl: String,
    val keyHint: String,   // где взять ключ
    val keyUrl: String,
)
