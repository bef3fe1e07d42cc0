/*
 * Activates an invite code for a device through InviteClient on the shared Http client.
 */
package com.elvaria.companion.ui

import com.elvaria.companion.ai.Activation
import com.elvaria.companion.ai.InviteClient
import com.elvaria.companion.settings.Http

suspend fun activateInviteActivation(code: String, deviceId: String): Activation {
    return InviteClient(Http.client).activate(code, deviceId)
}
