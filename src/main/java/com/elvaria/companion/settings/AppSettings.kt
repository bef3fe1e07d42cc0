package com.elvaria.companion.settings

import com.elvaria.companion.ai.ProviderProfile
import com.elvaria.companion.ai.ScholiiServer
import java.util.UUID

// --- Scholii server convenience pieces ---

/**
 * `Settings.withServerProfile` — upsert the server profile INTO THE SETTINGS:
 * reuse the existing server-host profile (update its key), else append one; always make it
 * active.
 */
fun Settings.withServerProfile(
    token: String,
    remainingRub: Double?,
    expiresAt: String = "",
    status: String = "active",
    planTitle: String = "",
): Settings {
    // Only the first server-host profile is reused; any later ones are left as they are.
    val existing = profiles.firstOrNull { ScholiiServer.isServer(it.baseUrl) }
    val newName = ScholiiServer.profileName(remainingRub, planTitle)
    return if (existing != null) {
        // Keeps the existing id, so activeProfileId and any other reference to this profile stay
        // valid.
        val updated = existing.copy(
            name = newName,
            baseUrl = ScholiiServer.BASE_URL,
            apiKey = token,
            model = "answer",
        )
        copy(
            profiles = profiles.map { if (it.id == existing.id) updated else it },
            activeProfileId = existing.id,
            serverExpiresAt = expiresAt,
            serverStatus = status,
            serverPlanTitle = planTitle,
        )
    } else {
        // A fresh random id, which activeProfileId is set to below.
        val created = ProviderProfile(
            id = UUID.randomUUID().toString(),
            name = newName,
            baseUrl = ScholiiServer.BASE_URL,
            apiKey = token,
            model = "answer",
        )
        copy(
            profiles = profiles + created,
            activeProfileId = created.id,
            serverExpiresAt = expiresAt,
            serverStatus = status,
            serverPlanTitle = planTitle,
        )
    }
}

/**
 * `Settings.withServerBalance` — refresh the TITLE of the server profile + the server mirrors, WITHOUT
 * touching baseUrl/apiKey or making it active. Returns `this` unchanged when there is no server profile.
 */
fun Settings.withServerBalance(remainingRub: Double, expiresAt: String, status: String, planTitle: String = ""): Settings {
    // With no server profile, the expiry, status and plan mirrors are not updated either.
    val existing = profiles.firstOrNull { ScholiiServer.isServer(it.baseUrl) } ?: return this
    return copy(
        profiles = profiles.map { if (it.id == existing.id) it.copy(name = ScholiiServer.profileName(remainingRub, planTitle)) else it },
        serverExpiresAt = expiresAt, serverStatus = status, serverPlanTitle = planTitle,
    )
}

/**
 * `Settings.withSavedServerState` — take every volatile server field (expiry/status/plan/trial-used)
 * from the [saved] settings when present, else keep this snapshot's own values.
 */
fun Settings.withSavedServerState(saved: Settings?): Settings {
    // When saved is null, every field keeps this snapshot's value.
    return copy(
        serverExpiresAt = saved?.serverExpiresAt ?: serverExpiresAt,
        serverStatus = saved?.serverStatus ?: serverStatus,
        serverPlanTitle = saved?.serverPlanTitle ?: serverPlanTitle,
        trialUsed = saved?.trialUsed ?: trialUsed,
    )
}

/** A random UUID without dashes. */
fun newDeviceId(): String = UUID.randomUUID().toString().replace("-", "")

/**
 * Does this settings write (old → new) change what the library sync depends on (source/creds/
 * paths/mode), so a sync should fire? A first-ever save (old == null) also needs a sync.
 */
fun needsResync(old: Settings?, new: Settings): Boolean {
    if (old == null) return true
    // One differing field is enough. Fields not listed here, such as the API key, never trigger a
    // resync on their own.
    return old.booksSource != new.booksSource
        || old.dav.baseUrl != new.dav.baseUrl
        || old.dav.user != new.dav.user
        || old.booksPath != new.booksPath
        || old.localBooksUri != new.localBooksUri
        || old.readerMode != new.readerMode
}
