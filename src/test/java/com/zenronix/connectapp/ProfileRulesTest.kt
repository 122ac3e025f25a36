/*
 * Checks profile rules without the UI: parsing of expiry timestamps, the Russian wording of time
 * left, when an organisation blocks deletion, and that deleting leads to logout unless it failed.
 */
package com.zenronix.connectapp

import com.zenronix.connectapp.data.api.MeOrgDto
import com.zenronix.connectapp.data.api.OrgDto
import com.zenronix.connectapp.ui.profile.DeleteOutcome
import com.zenronix.connectapp.ui.profile.ProfileFormat
import com.zenronix.connectapp.ui.profile.ProfileUiState
import com.zenronix.connectapp.ui.profile.runDeleteThenLogout
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

class ProfileRulesTest {
    @Test
    fun expiryParsing() {
        val at = Instant.parse("2026-05-13T20:11:05Z")
        assertEquals(at, ProfileFormat.parseExpiry("2026-05-13T20:11:05.123456Z"))
        assertEquals(at, ProfileFormat.parseExpiry("2026-05-13T23:11:05+03:00"))
        // A time without an offset is read as UTC and fractions of a second are dropped; a
        // day-first date gives null.
        assertEquals(at, ProfileFormat.parseExpiry("2026-05-13T20:11:05.5"))
        assertNull(ProfileFormat.parseExpiry("13.05.2026"))
    }

    @Test
    fun remainingText() {
        val now = Instant.parse("2026-01-01T00:00:00Z")
        fun left(d: Duration) = ProfileFormat.remainingText(now.plus(d), now)
        val days = mapOf(1L to "1 день", 2L to "2 дня", 5L to "5 дней", 11L to "11 дней", 21L to "21 день", 22L to "22 дня")
        // Partial days are cut off, and the noun follows Russian plural forms: 1 and 21 share one
        // form, 2 and 22 another, and 5 and 11 a third.
        days.forEach { (n, text) -> assertEquals(text, left(Duration.ofDays(n).plusHours(23))) }
        assertEquals("3 часа", left(Duration.ofHours(3).plusMinutes(59)))
        // Under one day the text counts whole hours, down to 0; zero or negative time left gives
        // null.
        assertEquals("0 часов", left(Duration.ofMinutes(59)))
        assertNull(left(Duration.ZERO))
        assertNull(left(Duration.ofMinutes(-1)))
    }

    @Test
    fun onlyOwnerIsBlocked() {
        fun state(role: String?) = ProfileUiState(org = role?.let { MeOrgDto(OrgDto(1, "Ромашка"), it) })
        // Only an owner is blocked, and the message names the organisation in quotes.
        assertTrue(state("owner").blockedByOrg!!.contains("«Ромашка»"))
        assertNull(state("member").blockedByOrg)
        assertNull(state(null).blockedByOrg)
    }

    @Test
    fun deleteLogsOutUnlessFailed() {
        DeleteOutcome.entries.forEach { outcome ->
            var logouts = 0
            runBlocking { runDeleteThenLogout({ outcome }, { logouts++ }) }
            // Every outcome except Failed must trigger exactly one logout.
            assertEquals(outcome.name, if (outcome == DeleteOutcome.Failed) 0 else 1, logouts)
        }
    }
}
