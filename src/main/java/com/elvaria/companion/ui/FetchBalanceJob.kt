package com.elvaria.companion.ui

import com.elvaria.companion.ai.Balance
import com.elvaria.companion.ai.InviteClient
import com.elvaria.companion.ai.ProviderProfile
import com.elvaria.companion.settings.Http

/** Fetch the plan and token balance from the invite server. */
internal class FetchBalanceJob(private val server: ProviderProfile) {
    /**
     * A new InviteClient is built per call on the shared Http.client, authenticated with the
     * profile's apiKey.
     */
    suspend fun run(): Balance = InviteClient(Http.client)
        .balance(server.apiKey)
}
