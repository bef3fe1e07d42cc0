/*
 * Like OnResumeFolderHandler, it passes the folder to useFolder.
 */
package com.elvaria.companion.ui

import java.io.File

class PickAnyFolderHandler(private val activity: WizardActivity) : (File) -> Unit {

  override fun invoke(folder: File) {
    activity.useFolder(folder)
  }
}
