package com.elvaria.companion.ui

import com.elvaria.companion.ai.Activation
import com.elvaria.companion.ai.InviteClient
import com.elvaria.companion.settings.Http
import kotlin.jvm.internal.Ref

/**
 * Reads devId.element at call time, so the current ref value is sent.
 */
suspend fun activateInviteActivation(code: String, devId: Ref.ObjectRef<String>): Activation {
    return InviteClient(Http.client).activate(code, devId.element)
}
