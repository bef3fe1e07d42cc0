package com.elvaria.companion.ai

class InviteException(
    message: String,
    /** Machine-readable code: the server's error code, network, or http_*. */
    val code: String,
    /** The HTTP status the server answered with, or 0 for a transport failure. */
    val httpCode: Int,
) : Exception(message)
