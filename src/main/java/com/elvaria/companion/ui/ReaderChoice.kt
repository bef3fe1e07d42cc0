package com.elvaria.companion.ui

import com.elvaria.companion.settings.ReaderMode

/**
 * Pure decision of which import path a reader takes, given the app and the Moon+ option.
 * Moon+ gets its own sync path ONLY when the option is on; plain apps never use it.
 */
object ReaderChoice {
    /**
     * Moon+ with the option off falls back to SELECTION, like every other app.
     */
    fun mode(app: ReaderApp, moonSync: Boolean): ReaderMode =
        if (app == ReaderApp.MOON_PLUS && moonSync) ReaderMode.MOON_PLUS else ReaderMode.SELECTION
}
