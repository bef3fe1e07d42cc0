/*
 * Saves just the given status into the repository's server state.
 */
package com.elvaria.companion.ui

internal suspend fun saveInviteStatus(activity: SettingsActivity, status: String) {
    activity.repository.saveServerState(status = status)
}
