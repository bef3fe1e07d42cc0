package com.elvaria.companion.ui

import com.elvaria.companion.ai.ProviderProfile
import com.elvaria.companion.ai.Spend

/** Потрачено на текущий провайдер по журналу трат. */
fun fetchSpend(activity: SettingsActivity, profile: ProviderProfile): Spend? =
    PipelineProvider.spendLog(activity).summary(profile.id)
