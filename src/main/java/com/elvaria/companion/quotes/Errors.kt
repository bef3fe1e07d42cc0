package com.elvaria.companion.quotes

private const val MASK = "***"
private val USERINFO_WITH_PASSWORD = Regex("""(?<=://)[^\s/:@]+:[^\s/@]+(?=@)""")
private val USERINFO = Regex("""(?<=://)[^\s/:@]+(?=@)""")

/**
 * Returns a short, non-empty, credential-redacted reason for an exception.
 *
 * URL userinfo in the message is masked. When the message is null or blank the simple
 * class name is used instead, and it is also the fallback if nothing is left after masking.
 */
fun safeReason(e: Exception): String {
    val raw = e.message?.trim()?.takeIf { it.isNotEmpty() } ?: e.javaClass.simpleName
    return raw
        .replace(USERINFO_WITH_PASSWORD, MASK) // user:pass@
        .replace(USERINFO, MASK) // user@
        .trim()
        .ifEmpty { e.javaClass.simpleName }
}
