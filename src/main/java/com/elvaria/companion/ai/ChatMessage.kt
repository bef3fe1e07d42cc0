package com.elvaria.companion.ai

/** Одно сообщение чата. */
data class ChatMessage(
    val role: String,
    val content: String,
)
