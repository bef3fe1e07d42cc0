package com.elvaria.companion.ui

import com.elvaria.companion.StudyStatus
import com.elvaria.companion.settings.Settings

/** Изучение прочитанного по требованию через pipeline.studyNow с показом
 *  прогресса. */
suspend fun runStudying(activity: SettingsActivity, settings: Settings): StudyStatus =
    PipelineProvider.get(activity, settings).studyNow { done, total ->
        activity.showStudying(done, total)
    }
