package com.elvaria.companion.position

import com.elvaria.companion.library.IndexedBook

/**
 * Several library books could be the one being read, so the user is
 * asked to choose instead of one being picked silently.
 *
 * [books] are the candidates the user can choose from.
 */
class AmbiguousBookException(
    val books: List<IndexedBook>,
    selection: String,
) : BookNotFoundException(
    "«$selection» встречается в нескольких книгах — выберите, какую читаете.",
)
