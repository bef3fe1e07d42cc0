/*
 * Fetches model names for a provider profile; one overload returns them, the other lets the wizard
 * user pick one.
 */
package com.elvaria.companion.ui

import com.elvaria.companion.ai.ProviderProfile
import java.util.concurrent.CancellationException

suspend fun listModels(profile: ProviderProfile): List<String> {
    return fetchModels(profile)
}

/**
 * An empty list ends in an alert instead of an empty picker.
 */
suspend fun listModels(activity: WizardActivity, profile: ProviderProfile) {
    try {
        val models = fetchModels(profile)
        if (models.isEmpty()) {
            alert(activity, "Список моделей пуст")
            return
        }
        activity.showModelPickerDialog(
            models,
            "Модель",
            "Поиск модели",
            "Ничего не найдено",
        ) {
            // The pick is stored, then the body is redrawn and Next refreshed.
            activity.model = it
            activity.renderBody()
            activity.refreshNext()
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine stops without an alert.
        if (e is CancellationException) throw e
        alert(activity, safeError(e, listOf(activity.apiKey)))
    }
}
