/*
 * Checks PhoneAuthPlugin over its Flutter channel: initialize must come first, only one
 * checkEnvironment or authorize may be in flight at a time, and each call is answered exactly once
 * with a map that carries a code. Authorize opens the login page as a dialog. The tests drive that
 * dialog through Robolectric's latest shown dialog by clicking its views, pressing back or calling
 * dismiss. The last test calls the plugin's pure helpers directly.
 */
package com.melvolor.phone_auth

import com.melvolor.android.AppTest
import com.melvolor.android.Dart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class PhoneAuthPluginTest : AppTest() {
    private val channel = "com.melvolor/phone_auth"

    private fun initialized() = launch().also { assertEquals(true, it.call(channel, "initialize", mapOf("androidSdkInfo" to "sdk-info")).value) }

    /** Clicks the login page's view that shows [text], as a person would. */
    private fun click(text: String) = find(ShadowDialog.getLatestDialog().window!!.decorView, text)?.performClick() != null

    @Test
    fun initializeNeedsTheSdkInfoAndHappensOnce() {
        val dart = launch()
        // A blank SDK info is refused, and preLogin fails until an initialize succeeds; a second
        // initialize, even with other info, still answers true.
        assertEquals("INVALID_ARGUMENT", dart.call(channel, "initialize", mapOf("androidSdkInfo" to " ")).error)
        assertEquals("NOT_INITIALIZED", dart.call(channel, "preLogin").error)
        assertEquals(true, dart.call(channel, "initialize", mapOf("androidSdkInfo" to "sdk-info")).value)
        assertEquals(true, dart.call(channel, "initialize", mapOf("androidSdkInfo" to "other")).value)
    }

    @Test
    fun checkEnvironmentAndPreLoginAnswerOnceAndAnAuthorizeMustWaitForTheCheck() {
        val dart = initialized()
        val check = dart.send(channel, "checkEnvironment")
        // While the check is pending, authorize is refused as already in progress.
        assertEquals("AUTH_IN_PROGRESS", dart.send(channel, "authorize").error)
        Dart.runUntil { check.done }
        assertEquals("600024", (check.value as Map<*, *>)["code"])
        var answers = 0
        // Wraps the already-finished reply so only success calls are counted; error and
        // notImplemented still go to check.
        val counted = object : io.flutter.plugin.common.MethodChannel.Result by check {
            override fun success(result: Any?) { answers++ }
        }
        activity.flutterEngine!!.dartExecutor.call(channel, "checkEnvironment", null, counted)
        // Runs 3 s of main-thread time, so a second answer to this call would have arrived before
        // the count.
        Dart.runUntil(3_000) { false }
        assertEquals(1, answers)
        assertEquals(mapOf("success" to true, "vendor" to "CMCC"), dart.call(channel, "preLogin", mapOf("timeoutMs" to 1000)).value)
    }

    @Test
    fun authorizeShowsTheLoginPageAndAnswersOnceWithTheToken() {
        val dart = initialized()
        val login = dart.send(channel, "authorize", mapOf("timeoutMs" to 5000))
        // Half a second lets the login page appear; the request stays open until the page is acted
        // on.
        Dart.runUntil(500) { false }
        assertFalse(login.done)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // While the page is up, both authorize and checkEnvironment are refused.
        assertEquals("AUTH_IN_PROGRESS", dart.call(channel, "authorize").error)
        assertEquals("AUTH_IN_PROGRESS", dart.call(channel, "checkEnvironment").error)
        assertTrue(click("一键登录"))
        Dart.runUntil { login.done }
        assertEquals("600000", (login.value as Map<*, *>)["code"])
        assertTrue((login.value as Map<*, *>)["token"].toString().isNotEmpty())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun otherLoginBackPressAndDismissEndTheLoginAsCancellations() {
        val dart = initialized()
        // The other-login button, the back key and a dismiss call each close the page and answer
        // the pending authorize: the first with 700001, the other two with 700000.
        val other = dart.send(channel, "authorize")
        Dart.runUntil(500) { false }
        assertTrue(click("其他登录方式"))
        Dart.runUntil { other.done }
        assertEquals("700001", (other.value as Map<*, *>)["code"])
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        val back = dart.send(channel, "authorize")
        Dart.runUntil(500) { false }
        ShadowDialog.getLatestDialog().onBackPressed()
        Dart.runUntil { back.done }
        assertEquals("700000" to "用户取消认证", (back.value as Map<*, *>).let { it["code"] to it["message"] })
        val dismissed = dart.send(channel, "authorize")
        Dart.runUntil(500) { false }
        assertEquals(true, dart.call(channel, "dismiss").value)
        assertEquals("700000", (dismissed.value as Map<*, *>)["code"])
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun onlyListedCodesAreIntermediateAndTextThatIsNotJsonIsKeptAsTheMessage() {
        // Only these three codes count as intermediate; the other listed codes and an empty one do
        // not.
        assertTrue(listOf("600001", "700002", "700009").all(AuthorizationResultClassifier::isIntermediate))
        assertFalse(listOf("600000", "700000", "700001", "700005", "").any(AuthorizationResultClassifier::isIntermediate))
        // Text that is not JSON becomes an empty code with the text as the message; JSON comes
        // back with its own keys, unrenamed and in order.
        assertEquals(mapOf("code" to "", "message" to "oops"), PhoneAuthPlugin().parseResult("oops"))
        assertEquals(listOf("resultCode", "msg"), PhoneAuthPlugin().parseResult("""{"resultCode":"1","msg":"m"}""").keys.toList())
    }
}
