/*
 * Hands the chosen folder straight to the activity's useFolder.
 */
package com.elvaria.companion.ui

import java.io.File

class OnResumeFolderHandler(private val activity: WizardActivity) : (File) -> Unit {
  override fun invoke(folder: File) {
    activity.useFolder(folder)
  }
}
