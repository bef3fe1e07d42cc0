package com.elvaria.companion.settings

/** Режим работы с читалкой: Moon+ Reader или выделение текста. */
enum class ReaderMode { MOON_PLUS, SELECTION }
