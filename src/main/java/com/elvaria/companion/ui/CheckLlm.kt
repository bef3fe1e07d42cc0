/*
 * Checks a provider profile by returning whatever pingModel reports for it.
 */
package com.elvaria.companion.ui

import com.elvaria.companion.ai.ProviderProfile

internal suspend fun checkLlm(profile: ProviderProfile): String {
    return pingModel(profile)
}
