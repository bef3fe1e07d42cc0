package com.elvaria.companion.position

/** Способ локализации. */
enum class LocateVia { SELECTION, HINT, SESSION, ONLY_BOOK, PINNED, MOON_PLUS }
