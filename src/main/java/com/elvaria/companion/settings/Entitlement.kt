/*
 * Decides on the client whether paid server access is currently active, based on stored Settings,
 * and converts RFC 3339 timestamps to epoch milliseconds. readerActive needs three things: a
 * server profile with a key, a status that is empty or "active", and an expiry that has not
 * passed. parseRfc3339 matches the input as date-only or date-time, then combines fractionMillis,
 * utcMillis and zoneOffsetMinutes into one UTC instant.
 */
package com.elvaria.companion.settings

import com.elvaria.companion.ai.ScholiiServer
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

/**
 * Клиентская проверка активности и срока доступа по данным Settings.
 */
object Entitlement {
    const val STATUS_ACTIVE = "active"
    const val STATUS_REVOKED = "revoked"
    const val STATUS_EXPIRED = "expired"

    fun readerActive(settings: Settings, nowMs: Long): Boolean {
        // The found profile is discarded; only its existence matters.
        settings.profiles.firstOrNull { ScholiiServer.isServer(it.baseUrl) && it.apiKey.isNotBlank() } ?: return false
        // Case and surrounding spaces are ignored, and a blank status counts as active, so any
        // other value is rejected.
        if (!settings.serverStatus.trim().let { it.isEmpty() || it.equals(STATUS_ACTIVE, true) }) return false
        val expiresAt = settings.serverExpiresAt.trim()
        if (expiresAt.isEmpty()) return true
        // An unparseable expiry grants access, just like an absent one.
        val exp = parseRfc3339(expiresAt) ?: return true
        // The comparison is strict, so access ends exactly at the expiry instant.
        return nowMs < exp
    }

    /**
     * Accepts T, t or space as the separator, up to nine fraction digits, and an optional offset
     * with or without a colon.
     */
    private val DATE_TIME = Regex(
        """^(\d{4})-(\d{2})-(\d{2})[Tt ](\d{2}):(\d{2}):(\d{2})(?:\.(\d{1,9}))?(Z|z|[+-]\d{2}:?\d{2})?$""",
    )
    private val DATE_ONLY = Regex("""^(\d{4})-(\d{2})-(\d{2})$""")

    /** RFC 3339 / ISO 8601 → epoch millis. Без ZoneId/SimpleDateFormat. */
    fun parseRfc3339(raw: String): Long? {
        val s = raw.trim()
        DATE_ONLY.matchEntire(s)?.let { m ->
            val (y, mo, d) = m.destructured.toList().map { it.toIntOrNull() ?: return null }
            return utcMillis(y, mo, d, 0, 0, 0, 0)
        }
        val m = DATE_TIME.matchEntire(s) ?: return null
        val g = m.groupValues
        val y = g[1].toIntOrNull() ?: return null
        val mo = g[2].toIntOrNull() ?: return null
        val d = g[3].toIntOrNull() ?: return null
        val h = g[4].toIntOrNull() ?: return null
        val mi = g[5].toIntOrNull() ?: return null
        val se = g[6].toIntOrNull() ?: return null
        val millis = fractionMillis(g[7])
        val utc = utcMillis(y, mo, d, h, mi, se, millis) ?: return null
        val zone = g[8]
        // A timestamp with no zone is read as UTC.
        if (zone.isEmpty() || zone.equals("Z", true)) return utc
        val offsetMin = zoneOffsetMinutes(zone) ?: return utc
        // With +03:00 the offset is 180 minutes, so 10:00 local becomes 07:00 UTC after
        // subtracting 10,800,000 ms.
        return utc - offsetMin * 60_000L
    }

    private fun fractionMillis(raw: String): Int {
        if (raw.isEmpty()) return 0
        // ".5" pads to "500", giving 500 ms, while ".123456" is cut to "123"; extra digits are
        // truncated, not rounded.
        val frac = raw.take(3).padEnd(3, '0')
        return frac.toIntOrNull() ?: 0
    }

    private fun zoneOffsetMinutes(zone: String): Int? {
        if (zone.length < 5) return null
        val sign = when (zone[0]) { '+' -> 1; '-' -> -1; else -> return null }
        // "-05:30" and "-0530" both produce the body "0530", giving -330.
        val body = zone.substring(1).replace(":", "")
        if (body.length != 4) return null
        val hh = body.take(2).toIntOrNull() ?: return null
        val mm = body.takeLast(2).toIntOrNull() ?: return null
        return sign * (hh * 60 + mm)
    }

    private fun utcMillis(y: Int, mo: Int, d: Int, h: Int, mi: Int, s: Int, ms: Int): Long? = runCatching {
        val cal = GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US).apply {
            // Strict mode rejects out-of-range fields such as month 13; the error is thrown at
            // timeInMillis, and runCatching turns it into null.
            isLenient = false
            // Resets every field so the current time does not leak into fields that are never set.
            clear()
            set(Calendar.YEAR, y)
            set(Calendar.MONTH, mo - 1)
            set(Calendar.DAY_OF_MONTH, d)
            set(Calendar.HOUR_OF_DAY, h)
            set(Calendar.MINUTE, mi)
            set(Calendar.SECOND, s)
            set(Calendar.MILLISECOND, ms)
        }
        cal.timeInMillis
    }.getOrNull()
}
