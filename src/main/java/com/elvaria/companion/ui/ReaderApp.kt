package com.elvaria.companion.ui

import com.elvaria.companion.settings.ReaderMode

/**
 * ReaderChoice.mode picks the import path from the app and the Moon+ option alone. It never reads
 * this mode field, so MOON_PLUS with the option off still gets SELECTION.
 */
enum class ReaderApp(val title: String, val mode: ReaderMode, val tip: String) {
    // Moon+ takes its own path only when the Moon+ option is on (see ReaderChoice).
    MOON_PLUS("Moon+ Reader",    ReaderMode.MOON_PLUS, "Выделите текст → «Схолии» в меню выделения."),
    // The other apps use the selection path (SELECTION).
    READERA("ReadEra",           ReaderMode.SELECTION, "Выделите слово или строку → «Поделиться» → «Схолии». Книгу узнаю по подписи, которую добавляет ReadEra."),
    COOLREADER("CoolReader",     ReaderMode.SELECTION, "Выделите текст → «Поделиться» → «Схолии»."),
    ALREADER("AlReader",         ReaderMode.SELECTION, "Выделите текст → «Отправить» / «Поделиться» → «Схолии». Если слово есть в нескольких книгах — спрошу, какую вы читаете."),
    EBOOX("eBoox",               ReaderMode.SELECTION, "Выделите текст → «Поделиться» → «Схолии».", ),
    KOREADER("KOReader",         ReaderMode.SELECTION, "Выделите текст → «Поделиться» → «Схолии»."),
    OTHER("Другая читалка",      ReaderMode.SELECTION, "Если в меню выделения есть «Схолии» — выбирайте там. Иначе «Поделиться» → «Схолии»."),
}
