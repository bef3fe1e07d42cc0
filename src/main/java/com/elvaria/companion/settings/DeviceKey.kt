package com.elvaria.companion.settings

import android.content.Context
import java.security.MessageDigest

/**
 * Device key: a salted SHA-256 of ANDROID_ID, or of a caller-supplied fallback when ANDROID_ID
 * is unusable.
 */
object DeviceKey {
    /** Salt prepended to the id before hashing. */
    const val SALT = "trial-salt-placeholder:"

    /** A known placeholder ANDROID_ID value; treated like a blank id. */
    private const val STUB_ANDROID_ID = "9774d56d682e549c"

    /** Pure + testable: `sha256(SALT + (androidId ?: fallback))` as lowercase hex.
     *  A blank/null [androidId] OR the stub value both fall back to [fallback]. */
    fun of(androidId: String?, fallback: String): String {
        // A null, blank or stub id all hash the fallback. Such devices get the same key only if
        // they pass the same fallback.
        val id = androidId?.takeIf { it.isNotBlank() && it != STUB_ANDROID_ID } ?: fallback
        // Changing SALT changes every derived key.
        return sha256Hex(SALT + id)
    }

    /** Production: read ANDROID_ID from the system settings + the caller's fallback. */
    fun read(context: Context, fallback: String): String =
        @Suppress("HardwareIds")
        of(android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID), fallback)

    /**
     * Each byte becomes two lowercase hex digits, giving 64 characters. A negative byte still
     * yields two digits, e.g. -1 → "ff".
     */
    private fun sha256Hex(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
