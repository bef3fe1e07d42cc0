/*
 * Stores a balance's expiry, status and plan title as the repository's server state.
 */
package com.elvaria.companion.ui

import com.elvaria.companion.ai.Balance

private suspend fun saveInviteBalance(activity: SettingsActivity, balance: Balance) {
    activity.repository.saveServerState(balance.expiresAt, balance.status, balance.planTitle)
}
