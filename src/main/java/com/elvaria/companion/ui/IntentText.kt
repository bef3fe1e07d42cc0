package com.elvaria.companion.ui

import android.content.Intent

/**
 * The system share / PROCESS_TEXT intent → selected text. Pure functions; callers own the UI.
 */

/** Selected text for an entry route: SEND carries it as EXTRA_TEXT; PROCESS_TEXT as CHAR_SEQUENCE. */
internal fun selectionFrom(intent: Intent): String =
    if (intent.action == Intent.ACTION_SEND) {
        SharedText.extract(intent.getStringExtra(Intent.EXTRA_TEXT))
    } else {
        // Every action other than SEND reads EXTRA_PROCESS_TEXT. A missing extra gives an empty
        // string, not null.
        intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString()?.trim().orEmpty()
    }

/** Hint parsed from the shared text of a SEND (see [SharedText]); null for anything else. */
internal fun sharedHintFrom(intent: Intent): String? =
    if (intent.action == Intent.ACTION_SEND) {
        // This parses the same EXTRA_TEXT that selectionFrom extracts from, in a separate pass.
        SharedText.parse(intent.getStringExtra(Intent.EXTRA_TEXT)).hint
    } else {
        null
    }

/** Notice shown for a SEND that carries a file STREAM instead of text. */
internal const val SHARED_FILE = "«Схолии» работают с выделенным текстом, а не с файлами. Выделите фрагмент в читалке и выберите «Схолии»."

/** True for a SEND that carried a file instead of text — what [SHARED_FILE] covers. */
internal fun isSharedFile(intent: Intent): Boolean =
    intent.action == Intent.ACTION_SEND &&
        intent.getStringExtra(Intent.EXTRA_TEXT).isNullOrBlank() &&
        intent.hasExtra(Intent.EXTRA_STREAM)
