package com.elvaria.companion.ui

import com.elvaria.companion.ai.Activation
import com.elvaria.companion.ai.InviteClient
import com.elvaria.companion.settings.Http
import kotlin.jvm.internal.Ref

/**
 * Reads devId.element when called, so a value set after construction is used.
 */
suspend fun activateInviteActivation(code: String, devId: Ref.ObjectRef<String>): Activation {
    val client = InviteClient(Http.client)
    return client.activate(code, devId.element)
}
