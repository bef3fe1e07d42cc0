package com.elvaria.companion.position

/** A summoned title matched no indexed book. [message] is user-facing. */
open class BookNotFoundException(message: String) : Exception(message)
