package com.elvaria.companion.ui

import android.content.Context
import com.elvaria.companion.ai.Activation
import com.elvaria.companion.ai.InviteClient
import com.elvaria.companion.ai.InviteException
import com.elvaria.companion.ai.ScholiiServer
import com.elvaria.companion.settings.DeviceKey
import com.elvaria.companion.settings.Http
import com.elvaria.companion.settings.Settings
import com.elvaria.companion.settings.SettingsRepository
import com.elvaria.companion.settings.newDeviceId
import com.elvaria.companion.settings.withServerProfile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Requests a trial activation for this device and stores the resulting server
 * profile. Returns an [Outcome] instead of throwing; the only side effects are
 * the writes onto the repository.
 *
 * The request carries:
 *  • [draft]'s current `deviceId` when it is set — only when it is blank is a
 *    new id minted locally;
 *  • the key read from [DeviceKey] for that id.
 */
object TrialFlow {

    /**
     * [Ok.reissued] is the server's `reissued` flag for the returned trial.
     * [Failed.trialUsed] is `true` when the server answered `trial_used`.
     */
    sealed interface Outcome {
        data class Ok(val settings: Settings, val activation: Activation, val reissued: Boolean) : Outcome
        data class Failed(val message: String, val trialUsed: Boolean = false) : Outcome
    }

    suspend fun run(
        context: Context,
        repository: SettingsRepository,
        draft: Settings,
    ): Outcome {
        // The same id is used for the key lookup, the request and the saved settings, so a freshly
        // minted id is stored only when the trial succeeds.
        val deviceId = draft.deviceId.ifBlank { newDeviceId() }

        return try {
            // Both the key read and the network call run on the IO dispatcher.
            val trial = withContext(Dispatchers.IO) {
                val client = InviteClient(Http.client)
                val devicePublicKey = DeviceKey.read(context, deviceId)
                client.trial(deviceId, devicePublicKey)
            }
            val activation = trial.activation

            val updated = draft
                .copy(deviceId = deviceId, trialUsed = true)
                .withServerProfile(
                    token = activation.token,
                    remainingRub = activation.remainingRub,
                    expiresAt = activation.expiresAt,
                    planTitle = activation.planTitle,
                )
                // Drop profiles that are entirely empty.
                .let { withServer ->
                    withServer.copy(
                        profiles = withServer.profiles
                            .filterNot { it.baseUrl.isBlank() && it.apiKey.isBlank() && it.model.isBlank() },
                    )
                }
            // Settings are saved only after the server has answered with an activation; a failed
            // request writes nothing except the trial_used mark.
            repository.save(updated)
            Outcome.Ok(updated, activation, trial.reissued)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still cancels; this catch must stay ahead
            // of the catch-all Exception, which would otherwise turn it into a Failed outcome.
            throw e
        } catch (e: InviteException) {
            val used = e.code == "trial_used"
            // Record a server-side "trial_used" locally too; failures while doing so are ignored.
            if (used) runCatching { repository.markTrialUsed() }
            Outcome.Failed(e.message ?: e.toString(), trialUsed = used)
        } catch (e: Exception) {
            Outcome.Failed(e.message ?: e.toString())
        }
    }

    /** User-facing success text for a trial activation. */
    fun successText(a: Activation, reissued: Boolean): String {
        val starting = ScholiiServer.formatBooks(a.remainingRub)
        val until = formatExpiryDate(a.expiresAt)
        return if (reissued) "Пробный доступ восстановлен: осталось $starting до $until"
        else "Пробный доступ включён: $starting до $until"
    }

    /** "2026-06-23" → "23.06.2026"; anything else is returned unchanged. */
    fun formatExpiryDate(expiresAt: String): String {
        // Only the first 10 characters are kept, so a timestamp with a time part is still
        // reordered. Part lengths are checked, digits are not.
        val parts = expiresAt.trim().take(10).split("-")
        return if (parts.size == 3 && parts[0].length == 4 && parts[1].length == 2 && parts[2].length == 2)
            "${parts[2]}.${parts[1]}.${parts[0]}"
        else expiresAt
    }
}
