package com.elvaria.companion.ui

import com.elvaria.companion.ai.Balance

/** Save the server plan state a balance report carries. */
internal class SaveBalanceJob(
    private val activity: QuotesActivity,
    private val balance: Balance,
) {
    fun run() {
        // All three values are passed positionally in one call, so their order matters.
        activity.repository.saveServerState(
            balance.expiresAt,
            balance.status,
            balance.planTitle,
        )
    }
}
