/*
 * Unit tests for SharedSessionCoordinator, with lambdas supplying storage, the refresh request,
 * the clock and the consent check. stored is the single session record, read and written through
 * the first two lambdas. refreshes counts calls into the refresh lambda, so tests can assert
 * whether a refresh was attempted. The clock is fixed at 9,000 and the token expires at 10,000, so
 * by default no refresh is due.
 */
package com.melvolor.android.session

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SharedSessionCoordinatorTest {
    /**
     * Access token "old", refresh token "refresh", expiry 10,000 and epoch "epoch". The tests read
     * the defaults as refresh state "active" and revision 1.
     */
    private var stored: SessionRecord? = SessionRecord("old", "refresh", "user", 10_000, "epoch")
    private var refreshes = 0
    /**
     * A successful refresh yields the new access token, refresh token and expiry. authorize throws
     * temporary when consent is off.
     */
    private fun coordinator(refresh: (String) -> Triple<String, String, Long> = { Triple("new", "next", 20_000) }, consent: Boolean = true) =
        SharedSessionCoordinator({ stored }, { stored = it }, { refreshes++; refresh(it) }, now = { 9_000 },
            authorize = { if (!consent) throw SessionFailure("temporary") })

    /**
     * Returns the SessionFailure code, or null when the block succeeds; other exceptions
     * propagate.
     */
    private fun failure(block: () -> Unit) = try { block(); null } catch (error: SessionFailure) { error.code }

    @Test
    fun refreshesOnlyWithin300SecondsOfExpiryOrForTheCurrentRejectedRevision() {
        // An expiry 301 s away is outside the 300 s window, so there is no refresh.
        stored = stored!!.copy(expiresAt = 9_301)
        assertEquals("old", coordinator().ensureAccess("epoch", null).accessToken)
        // An expiry exactly 300 s away refreshes, taking revision 1 to 2 with the new tokens.
        stored = stored!!.copy(expiresAt = 9_300)
        assertEquals(listOf("new", "next", 2), coordinator().ensureAccess("epoch", null).let { listOf(it.accessToken, it.refreshToken, it.revision) })
        // The rejected revision 1 has already moved on to 2: no second refresh.
        assertEquals(2, coordinator().ensureAccess("epoch", 1).revision)
        // Rejecting the current revision 2 does refresh, to 3, which makes two refreshes in all.
        assertEquals(3, coordinator().ensureAccess("epoch", 2).revision)
        assertEquals(2, refreshes)
    }

    @Test
    fun failedChecksRefuseBeforeAnyRefresh() {
        // A wrong epoch or refused consent fails before refresh is reached, and leaves the record
        // active.
        assertEquals("sessionChanged", failure { coordinator().ensureAccess("other", 1) })
        assertEquals("temporary", failure { coordinator(consent = false).ensureAccess("epoch", 1) })
        assertEquals("active", stored!!.refreshState)
        stored = null
        assertEquals("loginRequired", failure { coordinator().ensureAccess("epoch", 1) })
        assertEquals(0, refreshes)
    }

    @Test
    fun aRequestThatWasNotSentKeepsTheSessionActive() {
        val notSent = { _: String -> throw SessionFailure("notSent") }
        // The first call needs no refresh. The second one refreshes, the request is not sent, and
        // the caller gets temporary while the record keeps its state and old token.
        assertEquals("active", coordinator(notSent).ensureAccess("epoch", null).refreshState)
        assertEquals("temporary", failure { coordinator(notSent).ensureAccess("epoch", 1) })
        assertEquals("active" to "old", stored!!.refreshState to stored!!.accessToken)
    }

    @Test
    fun aRefusedRefreshTokenDropsTheSession() {
        // The server refusing the refresh token removes the stored record entirely.
        assertEquals("loginRequired", failure { coordinator({ throw SessionFailure("loginRequired") }).ensureAccess("epoch", 1) })
        assertNull(stored)
    }

    @Test
    fun anUnknownOutcomeIsUncertainAndBlocksFurtherRefreshes() {
        // After a connection error, no one can tell whether the server rotated the tokens.
        val lost = { _: String -> throw java.io.IOException("reset") }
        stored = stored!!.copy(expiresAt = 9_200)
        // An expiry 200 s away forces a refresh. Its failure still returns a record, now marked
        // uncertain.
        assertEquals("uncertain", coordinator(lost).ensureAccess("epoch", null).refreshState)
        assertEquals("uncertain", stored!!.refreshState)
        // Unexpired and not rejected, the old token is still handed out; otherwise it is uncertain.
        assertEquals("old", coordinator().ensureAccess("epoch", null).accessToken)
        // While the record is uncertain, or inFlight, a rejected revision cannot be refreshed;
        // only the first call reached refresh.
        assertEquals("uncertain", failure { coordinator().ensureAccess("epoch", 1) })
        stored = stored!!.copy(refreshState = "inFlight")
        assertEquals("uncertain", failure { coordinator().ensureAccess("epoch", 1) })
        assertEquals(1, refreshes)
    }
}
