/*
 * Tests the plugin on the "douyin_sdk" channel inside the running app. init must be given a client
 * key before authorize works. An authorize call is answered only once the entry activity the
 * plugin starts has been created. reply() takes the next activity started on the shadow
 * application, checks that it is DouYinEntryActivity, and creates it with the started intent, as
 * the host would.
 */
package com.example.douyin_sdk

import android.app.Activity
import android.os.Build
import com.example.douyin_sdk.douyinapi.DouYinEntryActivity
import com.melvolor.android.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DouyinSdkPluginTest : AppTest() {
    private val channel = "douyin_sdk"

    /** Douyin's reply: the activity it started, created as the host would. */
    private fun reply(): Activity {
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(DouYinEntryActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(DouYinEntryActivity::class.java, intent).setup().get()
    }

    @Test
    fun versionAndInitNeedingAClientKey() {
        val dart = launch()
        assertEquals("Android ${Build.VERSION.RELEASE}", dart.call(channel, "getPlatformVersion").value)
        // An empty argument map is refused and leaves the plugin uninitialised, so the authorize
        // that follows still fails.
        assertEquals("INVALID_ARGUMENT", dart.call(channel, "init", emptyMap<String, Any>()).error)
        assertEquals("NOT_INITIALIZED", dart.call(channel, "authorize").error)
        assertEquals(true, dart.call(channel, "init", mapOf("clientKey" to "client-key")).value)
    }

    @Test
    fun authorizeIsAnsweredByDouyinsReplyThroughTheEntryActivity() {
        val dart = launch()
        dart.call(channel, "init", mapOf("clientKey" to "client-key"))
        // Both calls are sent without waiting. The second one replaces the pending first, which is
        // answered CANCELLED straight away.
        val first = dart.send(channel, "authorize", mapOf("extraScopes" to listOf("mobile")))
        val second = dart.send(channel, "authorize", mapOf("extraScopes" to listOf("mobile")))
        assertEquals("CANCELLED", first.error)
        // Creating the started entry activity delivers the result to the call that is still
        // pending, the second one.
        reply()
        val answer = second.value as Map<*, *>
        assertEquals(listOf(true, 0, "user_info,mobile"), listOf(answer["success"], answer["errorCode"], answer["grantedPermissions"]))
        assertTrue(answer["authCode"].toString().isNotEmpty() && answer["state"].toString().startsWith("demoapp_login_"))
        // Another entry activity is expected among the started ones, and once created it finishes
        // itself.
        assertTrue(reply().isFinishing)
        // single() requires exactly one message to Dart on this channel: the onAuthorizeResult
        // push.
        assertEquals("onAuthorizeResult", dart.received.single { it.first == channel }.second.method)
    }
}
