package com.elvaria.companion.ui

import com.elvaria.companion.ai.ProviderProfile

/**
 * The list and its order are exactly what fetchModels returns.
 */
private suspend fun listModels(profile: ProviderProfile): List<String> {
    return fetchModels(profile)
}
