package com.elvaria.companion.ui

import com.elvaria.companion.AssistPipeline
import com.elvaria.companion.settings.Settings

/** Предпросмотр изучения до запуска. */
suspend fun previewStudy(activity: SettingsActivity, settings: Settings): AssistPipeline.StudyPreview =
    PipelineProvider.get(activity, settings).previewStudy()
