/*
 * Checks server and plan rules without the UI. Base URLs with trailing slashes must still match
 * the presets, the server and a local invite server. A server profile built from an activation
 * must yield the expected name, entitlement and plan line against a fixed clock, and an expiry or
 * a revoked status each turn entitlement off.
 */
package com.elvaria.companion

import com.elvaria.companion.ai.InviteClient
import com.elvaria.companion.ai.InviteException
import com.elvaria.companion.ai.ProviderPresets
import com.elvaria.companion.ai.ScholiiServer
import com.elvaria.companion.dav.DavConfig
import com.elvaria.companion.settings.Entitlement
import com.elvaria.companion.settings.PlanSummary
import com.elvaria.companion.settings.Settings
import com.elvaria.companion.settings.withServerProfile
import com.elvaria.companion.settings.Http
import com.elvaria.companion.stubs.InviteServer
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerRulesTest {
    /**
     * No profiles and no active profile: the starting point for withServerProfile.
     */
    private val empty = Settings(DavConfig("", "", ""), "", "BOOKS", emptyList(), null)
    private val now = 1_800_000_000_000L // 2027-01-15

    @Test
    fun trailingSlashesStillMatchPresetsServerAndInviteUrls() {
        assertEquals("openrouter", ProviderPresets.byBaseUrl("https://openrouter.ai/api/v1/")?.id)
        assertTrue(ScholiiServer.isServer(ScholiiServer.BASE_URL + "/"))
        InviteServer().use { server ->
            // With "…//balance" the stand-in would answer 404 instead of its refusal.
            val refusal = runCatching { runBlocking { InviteClient(Http.client, server.baseUrl + "/").balance("t") } }
            assertEquals("revoked", (refusal.exceptionOrNull() as InviteException).code)
        }
    }

    @Test
    fun activationMakesAServerProfileTheReadersPlan() {
        // An empty planTitle yields the default title Пробный доступ in both the profile name and
        // the plan line.
        val s = empty.withServerProfile("token", 47.0, "2027-03-01", planTitle = "")
        assertEquals(ScholiiServer.BASE_URL, s.activeProfile?.baseUrl)
        assertEquals("Пробный доступ (осталось ~5 книг)", s.activeProfile?.name)
        assertTrue(Entitlement.readerActive(s, now))
        // UTC is passed so the expiry date prints the same way in any time zone.
        assertEquals("Тариф: «Пробный доступ» · до 01.03.2027", PlanSummary.line(s, now, TimeZone.getTimeZone("UTC")))
        assertEquals("~1 книга", ScholiiServer.formatBooks(9.0))
        assertEquals("~3 книги", ScholiiServer.formatBooks(27.0))

        // An expiry earlier than now counts as inactive.
        assertFalse(Entitlement.readerActive(s.copy(serverExpiresAt = "2027-01-01T00:00:00Z"), now))
        assertFalse(Entitlement.readerActive(s.copy(serverStatus = Entitlement.STATUS_REVOKED), now))
        // A revoked code falls back to the free-tariff line, with a note that the code no longer
        // works.
        assertEquals("Тариф: Бесплатно (свой ключ) · код не действует", PlanSummary.line(s.copy(serverStatus = "revoked"), now))
    }
}
