/*
 * Builds the one-line plan caption shown for the current Settings. Without a server profile that
 * has a key, the caption is the free title. If Entitlement.readerActive fails, the free title gets
 * the inactive suffix. Otherwise it shows the plan label, plus the expiry date formatted in the
 * given zone.
 */
package com.elvaria.companion.settings

import com.elvaria.companion.ai.ScholiiServer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object PlanSummary {
    private const val PREFIX = "Тариф: "
    const val FREE_TITLE = "Бесплатно (свой ключ)"
    private const val INACTIVE_SUFFIX = " · код не действует"
    private const val DATE_PATTERN = "dd.MM.yyyy"

    /**
     * Formats the expiry in the device's default time zone.
     */
    fun line(settings: Settings, nowMs: Long): String =
        line(settings, nowMs, TimeZone.getDefault())

    fun line(settings: Settings, nowMs: Long, zone: TimeZone): String {
        settings.profiles.firstOrNull { ScholiiServer.isServer(it.baseUrl) && it.apiKey.isNotBlank() }
            ?: return PREFIX + FREE_TITLE
        if (!Entitlement.readerActive(settings, nowMs)) return PREFIX + FREE_TITLE + INACTIVE_SUFFIX
        val plan = ScholiiServer.planLabel(settings.serverPlanTitle)
        val exp = Entitlement.parseRfc3339(settings.serverExpiresAt)
        // A blank or unparseable expiry still passed readerActive, so the caption shows only the
        // quoted plan, with no date.
        return if (exp != null) "${PREFIX}«$plan» · до " + formatDate(exp, zone)
        else "$PREFIX«$plan»"
    }

    private fun formatDate(ms: Long, zone: TimeZone): String =
        SimpleDateFormat(DATE_PATTERN, Locale("ru")).apply {
            timeZone = zone
        }.format(Date(ms))
}
