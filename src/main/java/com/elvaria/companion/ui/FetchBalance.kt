package com.elvaria.companion.ui

import com.elvaria.companion.ai.Balance
import com.elvaria.companion.ai.InviteClient
import com.elvaria.companion.ai.ProviderProfile
import com.elvaria.companion.settings.Http

/** Баланс приглашения на текущем сервере. */
suspend fun fetchBalance(server: ProviderProfile): Balance =
    InviteClient(Http.client).balance(server.apiKey)
