package com.elvaria.companion.ui

/** The model-picker search filter. Case-insensitive substring match on the model id; the query is
 *  trimmed. Blank query → the whole list. */
internal fun filterModels(
    models: List<String>,
    query: String,
): List<String> {
    val needle = query.trim()
    if (needle.isEmpty()) return models
    // Order is kept, and "gpt" matches "GPT-4o".
    return models.filter { it.contains(needle, ignoreCase = true) }
}
