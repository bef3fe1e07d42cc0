package com.elvaria.companion.study

/** A person or term and what the current chunk reveals about them. */
data class EntityNote(val name: String, val kind: String, val facts: String)
