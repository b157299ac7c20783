/*
 * Guards one stored session and decides when its access token must be refreshed. Every method is
 * synchronized on the instance, so a refresh and its state writes cannot interleave with other
 * calls. Epoch checks reject callers holding an older login, and revision counts refreshes.
 */
package com.melvolor.android.session

class SharedSessionCoordinator(
    private val read: () -> SessionRecord?,
    private val write: (SessionRecord?) -> Unit,
    private val refresh: (String) -> Triple<String, String, Long>,
    private val now: () -> Long = { System.currentTimeMillis() / 1000 },
    private val authorize: () -> Unit = {},
) {
    @Synchronized
    fun current(): SessionRecord? = read()

    @Synchronized
    fun save(value: SessionRecord) = write(value)

    @Synchronized
    fun clear(epoch: String): SessionRecord? {
        val current = read() ?: return null
        if (current.epoch != epoch) return null
        write(null)
        return current
    }

    @Synchronized
    @Throws(SessionFailure::class)
    fun ensureAccess(epoch: String, rejectedRevision: Int?): SessionRecord {
        val current = read() ?: throw SessionFailure("loginRequired")
        if (current.epoch != epoch) throw SessionFailure("sessionChanged")
        // A different revision means the rejected token was already replaced, so the stored one is
        // returned without refreshing.
        if (rejectedRevision != null && current.revision != rejectedRevision) return current
        // Without a rejection, tokens with more than 300 seconds left are reused: expiresAt 1000
        // at now 600 returns current, while at now 800 it refreshes.
        if (rejectedRevision == null && current.expiresAt > now() + 300) return current
        // An earlier refresh is still in flight or ended uncertain, so its token is kept only
        // while it is neither rejected nor expired.
        if (current.refreshState != "active") {
            if (rejectedRevision != null || current.expiresAt <= now()) throw SessionFailure("uncertain")
            return current
        }
        authorize()
        val inFlight = current.copy(refreshState = "inFlight")
        write(inFlight)
        try {
            val (token, refreshToken, expiresAt) = refresh(inFlight.refreshToken)
            // This throw is caught below and, being neither notSent nor loginRequired, marks the
            // session uncertain.
            if (token.isEmpty() || refreshToken.isEmpty() || expiresAt <= now()) throw SessionFailure("temporary")
            val next = inFlight.copy(accessToken = token, refreshToken = refreshToken, expiresAt = expiresAt, revision = inFlight.revision + 1, refreshState = "active")
            write(next)
            return next
        } catch (error: Exception) {
            if (error is SessionFailure && error.code == "notSent") {
                val next = inFlight.copy(refreshState = "active")
                write(next)
                if (rejectedRevision != null || inFlight.expiresAt <= now()) throw SessionFailure("temporary")
                return next
            }
            if (error is SessionFailure && error.code == "loginRequired") {
                write(null)
                throw error
            }
            try { write(inFlight.copy(refreshState = "uncertain")) } catch (_: Exception) {}
            if (rejectedRevision != null || inFlight.expiresAt <= now()) throw SessionFailure("uncertain")
            return inFlight.copy(refreshState = "uncertain")
        }
    }
}
