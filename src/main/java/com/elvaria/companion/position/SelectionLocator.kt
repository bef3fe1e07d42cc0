package com.elvaria.companion.position

const val NEED_SELECTION = "Не знаю, где вы читаете. Выделите целую строку или предложение на текущей странице — по нему я найду книгу и место."

fun pinnedNotFound(title: String) =
    "Не нашёл этот текст в выбранной книге «$title». Выделите строку на текущей странице или выберите другую книгу."

/**
 * The message says "a minute", which matches FALLBACK_BUDGET_MS (60 000 ms); change both together.
 */
fun searchTruncated(checked: Int, total: Int) =
    "Искал минуту и просмотрел $checked из $total ещё не проиндексированных книг — не нашёл. " +
        "Подождите, пока библиотека проиндексируется (Настройки → Обновить индекс), и попробуйте снова."

/** Бюджет фонового поиска, мс. */
const val FALLBACK_BUDGET_MS = 60_000L

const val NOT_FOUND = "Не нашёл этот текст в книгах из выбранной папки. Проверьте, что книга лежит в ней, и обновите индекс в настройках."
