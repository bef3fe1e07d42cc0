package com.elvaria.companion.ui

import android.os.Bundle
import com.elvaria.companion.settings.ReaderMode

/**
 * Pure model of the onboarding wizard's progress: which step is showing and
 * whether `next` may be pressed on it.
 */
class WizardState {
    /** Which page the wizard is on, 0 … [STEPS]-1. */
    var step: Int = 0
        /**
         * Only next() and back() move it, and both keep it within 0..STEPS-1.
         */
        private set

    // ---- Step 1: where the books are ----------------------------------------
    /** Which root the step is showing: `true` = on this phone, `false` = in the cloud. */
    var booksOnPhone: Boolean = true

    /**
     * The user has proven it works, for the CURRENTLY-SHOWN root. Switching to the
     * other root clears it.
     */
    var booksVerified: Boolean = false
        /**
         * Set only by markBooksVerified; selectBooks and booksInputChanged clear it.
         */
        private set

    /** What the last successful check found. */
    var booksFound: Int = 0
        private set

    // ---- Step 2: reader + Moon+ sync -----------------------------------------
    /** What the user picked on the reader step. */
    var reader: ReaderApp = ReaderApp.OTHER
    /** The step's Moon+ sync toggle — only meaningful for [ReaderApp.MOON_PLUS]. */
    var moonSync: Boolean = true
    /** WebDAV credentials are connected. */
    var webDavConfigured: Boolean = false

    // ---- Step 3: AI provider ---------------------------------------------------
    /** Id of the [com.elvaria.companion.ai.ProviderPreset] on the AI step. */
    var presetId: String = INVITE_PRESET_ID
    /** Key and URL the AI step has captured into wizard state, checked by [canNext]. */
    var apiKey: String = ""
    var apiUrl: String = ""
    /** The invite step's own activation succeeded. */
    var inviteActivated: Boolean = false

    /** The custom preset is the only one that asks for a URL. */
    val isCustomPreset: Boolean get() = presetId == CUSTOM_PRESET_ID

    /**
     * Moon+ sync is available when the books are in the cloud or a WebDAV is
     * configured. Otherwise the toggle has no effect — [readerMode] stays on
     * selection-only.
     */
    fun moonSyncAvailable(): Boolean = !booksOnPhone || webDavConfigured

    /** Moon+ mode only when Moon+ is picked, its sync is available and switched on. */
    fun readerMode(): ReaderMode =
        if (reader == ReaderApp.MOON_PLUS && moonSyncAvailable() && moonSync) {
            // Example: Moon+ with books on the phone and no WebDAV gives SELECTION, even with
            // moonSync on.
            ReaderMode.MOON_PLUS
        } else {
            ReaderMode.SELECTION
        }

    /**
     * Whether `next` may be pressed on the current step: the books step needs a
     * verified root, the AI step an activated invite or a key (plus a URL for the
     * custom preset); the other steps have no condition.
     */
    fun canNext(): Boolean = when (step) {
        STEP_BOOKS -> booksVerified
        STEP_READER -> true
        STEP_AI -> when {
            // The invite is not a key the user typed: its activation is the proof.
            presetId == INVITE_PRESET_ID -> inviteActivated
            // A blank key, including a whitespace-only one, blocks every non-invite preset.
            apiKey.isBlank() -> false
            // Only the custom preset needs a URL; the other presets ignore apiUrl.
            isCustomPreset && apiUrl.isBlank() -> false
            else -> true
        }
        else -> true
    }

    /** Advances one page, if the current one was done. Returns whether it did. */
    fun next(): Boolean {
        // On the last page (STEP_HOWTO) this returns false even when canNext holds.
        if (!canNext() || step >= STEPS - 1) return false
        step++
        return true
    }

    /** Goes back one page, if there is one. Returns whether it did. */
    fun back(): Boolean {
        if (step <= 0) return false
        step--
        return true
    }

    /**
     * The user picked which root the books are on. Flipping to the OTHER root
     * forfeits the proof: the flag belongs to one root.
     */
    fun selectBooks(onPhone: Boolean) {
        // Picking the root already shown keeps the proof and the count.
        if (booksOnPhone == onPhone) return
        booksOnPhone = onPhone
        booksVerified = false
        booksFound = 0
    }

    /**
     * The shown root's credentials or cache changed: the old proof is about a
     * folder the user is no longer looking at, so it is no longer worth `next`ing
     * with.
     */
    fun booksInputChanged() {
        booksVerified = false
        booksFound = 0
    }

    /** A check passed for the root that is showing. */
    fun markBooksVerified(found: Int) {
        booksVerified = true
        booksFound = found
    }

    /** WebDAV credentials were connected or disconnected. */
    fun onWebDavConfigured(configured: Boolean) {
        webDavConfigured = configured
    }

    /** Which app the user picked. */
    fun selectReader(app: ReaderApp): Boolean {
        // Always returns true.
        reader = app
        return true
    }

    /** Writes the two wizard-only reader facts into a restoration bundle. */
    fun saveReader(out: Bundle) {
        // Both values are stored as strings; restoreReader parses them back.
        readerSnapshot().forEach { (key, value) -> out.putString(key, value) }
    }

    /** Restores only values this wizard wrote. Missing/corrupt extras change nothing. */
    fun restoreReader(b: Bundle) {
        // getString gives null for a missing key, and restoreReader then skips that entry.
        restoreReader(
            mapOf(
                K_READER_APP to b.getString(K_READER_APP),
                K_MOON_SYNC to b.getString(K_MOON_SYNC),
            ),
        )
    }

    /** The reader facts as a plain map of names and values. */
    fun readerSnapshot(): Map<String, String> = mapOf(
        K_READER_APP to reader.name,
        K_MOON_SYNC to moonSync.toString(),
    )

    /** Applies a saved snapshot; unknown values leave the current state. */
    fun restoreReader(values: Map<String, String?>) {
        // The enum name must match exactly; an unknown name keeps the current reader.
        values[K_READER_APP]?.let { name ->
            ReaderApp.values().firstOrNull { it.name == name }?.let { reader = it }
        }
        // Only the exact strings "true" and "false" are accepted; anything else keeps moonSync.
        values[K_MOON_SYNC]?.toBooleanStrictOrNull()?.let { moonSync = it }
    }

    companion object {
        /**
         * The STEP_* values are the indices 0..STEPS-1; a new step also needs STEPS raised.
         */
        const val STEPS = 4
        const val STEP_BOOKS = 0
        const val STEP_READER = 1
        const val STEP_AI = 2
        const val STEP_HOWTO = 3

        const val CUSTOM_PRESET_ID = "custom"
        const val INVITE_PRESET_ID = "invite"
        const val ROUTER_PRESET_ID = "routerai"

        const val K_READER_APP = "wizard.readerApp"
        const val K_MOON_SYNC = "wizard.moonSync"

        /** The stored reader, or one derived from the stored mode when it is unknown. */
        fun readerFromSettings(
            readerApp: String,
            mode: ReaderMode,
        ): ReaderApp = ReaderApp.values().firstOrNull { it.name == readerApp }
            ?: if (mode == ReaderMode.MOON_PLUS) {
                ReaderApp.MOON_PLUS
            } else {
                ReaderApp.OTHER
            }

        /**
         * False only for a stored "MOON_PLUS" reader in SELECTION mode. For example, ("MOON_PLUS",
         * SELECTION) gives false and ("OTHER", SELECTION) gives true.
         */
        fun moonSyncFromSettings(
            readerApp: String,
            mode: ReaderMode,
        ): Boolean = readerApp != "MOON_PLUS" ||
            mode != ReaderMode.SELECTION
    }
}
