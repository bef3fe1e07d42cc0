package com.elvaria.companion.ui

/** Save only a bare server `status`. */
internal class SaveStatusJob(
    private val activity: QuotesActivity,
    private val status: String,
) {
    fun run() {
        // Named argument: only status is passed, the others keep their defaults.
        activity.repository.saveServerState(status = status)
    }
}
