/*
 * Shows study progress in the activity's bar and status line, whose text is shown for any total.
 */
package com.elvaria.companion.ui

import android.view.View

/** Прогресс изучения: полоса «готово из всех» и строка статуса. */
fun showStudyingProgress(activity: SettingsActivity, total: Int, done: Int) {
   // With total zero or below, the bar is left untouched.
   if (total > 0) {
      activity.studyProgress.visibility = View.VISIBLE
      activity.studyProgress.max = total
      activity.studyProgress.progress = done
   }
   activity.studyStatus.text = "Изучаю прочитанное: $done из $total частей…"
   activity.studyStatus.visibility = View.VISIBLE
}
