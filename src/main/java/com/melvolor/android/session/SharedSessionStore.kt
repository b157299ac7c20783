/*
 * Stores one session record as JSON in Flutter secure storage and gives its read, write, refresh
 * and consent-check functions to a SharedSessionCoordinator. Refresh posts the refresh token
 * through WidgetHttp to the base URL kept in the widget preferences. A 401 maps to loginRequired,
 * and host or connection failures map to notSent. Each write, including the delete for null, ends
 * by committing a new sequence value.
 */
package com.melvolor.android.session

import android.content.Context
import android.content.SharedPreferences
import com.it_nomads.fluttersecurestorage.FlutterSecureStorage
import java.io.File
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.time.Instant
import org.json.JSONObject

class SharedSessionStore private constructor(context: Context) {
    private val context = context.applicationContext
    val preferences: SharedPreferences = this.context.getSharedPreferences("melvolor_widget", Context.MODE_PRIVATE)
    private val secure = FlutterSecureStorage(this.context, mapOf("resetOnError" to "false"))
    private val key = secure.addPrefixToKey("shared_session_v1")
    val coordinator = SharedSessionCoordinator(
        ::read, ::write, { refresh ->
            try {
                // getString has a non-null default, so the !! never throws; an unset base URL
                // leaves only the path, which URL rejects for having no protocol.
                val data = WidgetHttp.request(preferences.getString("apiBaseURL", "")!!, "/api/v1/auth/refresh-token", "POST", JSONObject().put("refreshToken", refresh)) as JSONObject
                // expiresAt arrives as an ISO-8601 instant and is kept as epoch seconds, e.g.
                // 1970-01-01T00:01:40Z becomes 100.
                Triple(data.getString("accessToken"), data.getString("refreshToken"), Instant.parse(data.getString("expiresAt")).epochSecond)
            } catch (error: WidgetHttpFailure) {
                if (error.status == 401) throw SessionFailure("loginRequired")
                throw error
            } catch (e: UnknownHostException) {
                throw SessionFailure("notSent")
            } catch (e: ConnectException) {
                throw SessionFailure("notSent")
            } catch (e: NoRouteToHostException) {
                throw SessionFailure("notSent")
            }
        },
        authorize = {
            if (!preferences.getBoolean("installationConsent", false)) throw SessionFailure("temporary")
        }
    )

    internal fun read(): SessionRecord? {
        // No stored entry means no session, but a malformed entry makes JSONObject or a getter
        // throw instead of returning null.
        val raw = secure.read(key) ?: return null
        val json = JSONObject(raw)
        return SessionRecord(
            json.getString("accessToken"),
            json.getString("refreshToken"),
            json.getString("userId"),
            json.getLong("expiresAt"),
            json.getString("epoch"),
            json.getInt("revision"),
            json.getString("refreshState")
        )
    }

    internal fun write(record: SessionRecord?) {
        if (record == null) {
            secure.delete(key)
            File(context.filesDir, "outfit-widget").deleteRecursively()
        } else {
            secure.write(
                key,
                JSONObject().apply {
                    put("accessToken", record.accessToken)
                    put("refreshToken", record.refreshToken)
                    put("userId", record.userId)
                    put("expiresAt", record.expiresAt)
                    put("epoch", record.epoch)
                    put("revision", record.revision)
                    put("refreshState", record.refreshState)
                }.toString()
            )
        }
        // commit runs synchronously and returns false on failure, which becomes a temporary
        // SessionFailure even though the secure write has already happened.
        if (!context.getSharedPreferences("FlutterSecureStorage", Context.MODE_PRIVATE).edit()
                .putLong("session_commit_sequence", System.nanoTime()).commit()
        ) throw SessionFailure("temporary")
    }

    companion object {
        @Volatile private var instance: SharedSessionStore? = null
        /**
         * The volatile read skips the lock once an instance exists, and the second check inside
         * synchronized keeps two threads from each creating a store.
         */
        fun get(context: Context): SharedSessionStore = instance ?: synchronized(this) {
            instance ?: SharedSessionStore(context).also { instance = it }
        }

        /**
         * Renames userId to ownerUserId and turns the epoch-second expiresAt back into an ISO-8601
         * string.
         */
        fun view(record: SessionRecord): Map<String, Any> = mapOf(
            "ownerUserId" to record.userId,
            "accessToken" to record.accessToken,
            "epoch" to record.epoch,
            "revision" to record.revision,
            "expiresAt" to Instant.ofEpochSecond(record.expiresAt).toString(),
            "status" to record.refreshState
        )
    }
}
