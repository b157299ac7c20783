/*
 * One launch checks that every channel and plugin answers. Each call gets the error or value of a
 * fresh, unconfigured app, and an unknown channel gets notImplemented.
 */
package com.melvolor.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : AppTest() {
    @Test
    fun startRegistersEveryChannelAndPlugin() {
        val dart = launch()
        assertEquals("photo_unreadable", dart.call(PHOTO, "prepare", emptyMap<String, Any>()).error)
        // No login has been saved, so the session read is null.
        assertEquals(null, dart.call(SESSION, "read").value)
        assertEquals(false, dart.call(WIDGET, "presence").value)
        assertEquals(null, dart.call(REMINDER, "getLaunch").value)
        assertEquals("NOT_INITIALIZED", dart.call("com.melvolor/phone_auth", "checkEnvironment").error)
        assertEquals("NOT_INITIALIZED", dart.call("com.melvolor/gromore_reward", "showRewarded").error)
        assertEquals("INVALID_ARGUMENT", dart.call("douyin_sdk", "init", emptyMap<String, Any>()).error)
        assertTrue(dart.call("unregistered", "any").notImplemented)
    }
}
