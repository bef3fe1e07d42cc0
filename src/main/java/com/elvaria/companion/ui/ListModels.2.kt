package com.elvaria.companion.ui

import com.elvaria.companion.ai.ProviderProfile

suspend fun listModels(activity: WizardActivity, profile: ProviderProfile) {
    try {
        val models = fetchModels(profile)
        // An empty list gets its own message, so the picker is never opened with no models.
        if (models.isEmpty()) {
            alert(activity, "Список моделей пуст")
            return
        }
        showModelPickerDialog(
            activity,
            models,
            "Модель",
            "Поиск модели",
            "Ничего не найдено",
        ) {
            // The picked model is stored first, then the body and next button are refreshed.
            activity.model = it
            activity.renderBody()
            activity.refreshNext()
        }
    } catch (e: Exception) {
        alert(activity, e.safeError(listOf(activity.apiKey)))
    }
}
