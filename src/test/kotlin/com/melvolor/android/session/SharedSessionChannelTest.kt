/*
 * Drives the shared session channel against the local API server. It covers saving a login,
 * reading it back, refreshing through ensureAccess, the consent switch, logout and clear. Each
 * call that uses or changes the session names an expectedEpoch, taken from the view that saveLogin
 * returns. A mismatch is refused or ignored rather than acting on another login. Saving a login
 * whose expiry is already past makes the next ensureAccess go to the server.
 */
package com.melvolor.android.session

import com.melvolor.android.AppTest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SharedSessionChannelTest : AppTest() {
    @Test
    fun savedLoginIsReadBackAndDroppedWhenTheServerChanges() {
        val api = server()
        val dart = launch()
        val view = dart.login(api)
        // A fresh login starts at revision 1 with the refresh state "active".
        assertEquals(listOf("user-1", 1, "active", "2099-01-01T00:00:00Z"), listOf(view["ownerUserId"], view["revision"], view["status"], view["expiresAt"]))
        assertEquals(view, dart.call(SESSION, "read").value)
        // Configuring again with the same base URL keeps the saved login.
        dart.call(SESSION, "configure", mapOf("baseURL" to api.baseUrl, "consent" to true))
        assertEquals(view, dart.call(SESSION, "read").value)
        // A different base URL drops the saved login, so read returns null.
        dart.call(SESSION, "configure", mapOf("baseURL" to "https://localhost:1", "consent" to true))
        assertNull(dart.call(SESSION, "read").value)
    }

    @Test
    fun ensureAccessRefreshesThroughTheServerOnlyWhenNeeded() {
        val api = server()
        val dart = launch()
        val epoch = dart.login(api)["epoch"]
        // The token is not near expiry and no revision was rejected, so the stored token comes
        // back unchanged.
        val kept = dart.call(SESSION, "ensureAccess", mapOf("expectedEpoch" to epoch)).value as Map<*, *>
        assertEquals("access-user-1" to 1, kept["accessToken"] to kept["revision"])
        // Naming revision 1 as rejected forces a refresh, which raises the revision to 2 and
        // issues a new access token.
        val refreshed = dart.call(SESSION, "ensureAccess", mapOf("expectedEpoch" to epoch, "rejectedRevision" to 1)).value as Map<*, *>
        assertEquals(2, refreshed["revision"])
        assertNotEquals("access-user-1", refreshed["accessToken"])
        // An epoch that does not match the saved login is refused before anything else happens.
        assertEquals("sessionChanged", dart.call(SESSION, "ensureAccess", mapOf("expectedEpoch" to "other")).error)
        // The server rotated the refresh token: a login saved with the old one is refused and dropped.
        val stale = dart.login(api, expiresAt = "2000-01-01T00:00:00Z")["epoch"]
        assertEquals("loginRequired", dart.call(SESSION, "ensureAccess", mapOf("expectedEpoch" to stale)).error)
        assertNull(dart.call(SESSION, "read").value)
        // With nothing saved, the same error repeats.
        assertEquals("loginRequired", dart.call(SESSION, "ensureAccess", mapOf("expectedEpoch" to stale)).error)
    }

    @Test
    fun withoutInstallationConsentNoRefreshHappens() {
        val api = server()
        val dart = launch()
        // An expiry in the past makes a refresh due.
        val epoch = dart.login(api, expiresAt = "2000-01-01T00:00:00Z")["epoch"]
        dart.call(SESSION, "setInstallationConsent", mapOf("consent" to false))
        // With consent withdrawn the refresh is refused as temporary, and the saved login stays at
        // revision 1.
        assertEquals("temporary", dart.call(SESSION, "ensureAccess", mapOf("expectedEpoch" to epoch)).error)
        assertEquals(1, (dart.call(SESSION, "read").value as Map<*, *>)["revision"])
    }

    @Test
    fun logoutTellsTheServerAndClearsOnlyAMatchingEpoch() {
        val api = server()
        val dart = launch()
        val epoch = dart.login(api)["epoch"]
        val widgetFiles = File(context.filesDir, "outfit-widget").apply { mkdirs() }
        // A stale epoch turns logout into a no-op, and the login survives.
        dart.call(SESSION, "logout", mapOf("expectedEpoch" to "stale"))
        assertTrue(dart.call(SESSION, "read").value != null)
        dart.call(SESSION, "logout", mapOf("expectedEpoch" to epoch))
        assertNull(dart.call(SESSION, "read").value)
        // Logout also deletes the widget's outfit-widget directory under filesDir.
        assertFalse(widgetFiles.exists())
        // The server revoked the session: its refresh token no longer works.
        val again = dart.login(api, expiresAt = "2000-01-01T00:00:00Z")["epoch"]
        assertEquals("loginRequired", dart.call(SESSION, "ensureAccess", mapOf("expectedEpoch" to again)).error)
        val next = dart.login(api)["epoch"]
        // clear with the matching epoch also empties the session.
        dart.call(SESSION, "clear", mapOf("expectedEpoch" to next))
        assertNull(dart.call(SESSION, "read").value)
    }
}
