/*
 * Holds one stored login; each new record gets a random epoch, revision 1 and an active refresh
 * state.
 */
package com.melvolor.android.session

import java.util.UUID

data class SessionRecord(
    val accessToken: String,
    val refreshToken: String,
    val userId: String,
    val expiresAt: Long,
    val epoch: String = UUID.randomUUID().toString(),
    val revision: Int = 1,
    val refreshState: String = "active",
)
