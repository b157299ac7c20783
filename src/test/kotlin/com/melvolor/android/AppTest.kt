/*
 * Base class for the Robolectric tests that run the whole app. Before each test, the process-wide
 * singletons are reset, so every test starts from a fresh process state. A test can start the
 * local API server from the JSON file named by the apiServer.data property, and the server is
 * stopped after the test. launch creates MainActivity and wraps its engine in a Dart driver.
 * controller is lateinit, so launch must run before activity is read; a later launch replaces it.
 */
package com.melvolor.android

import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.impl.WorkManagerImpl
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.melvolor.android.session.SharedSessionStore
import com.melvolor.apiserver.ApiServer
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Each test is a fresh start of the app's process, with MainActivity and the Dart side played. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val context: Application = RuntimeEnvironment.getApplication()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    private var server: ApiServer? = null

    /**
     * The file is read fresh on each call, so a test may edit the returned object, as the widget
     * tests do, without affecting other tests.
     */
    fun data() = JSONObject(File(System.getProperty("apiServer.data")!!).readText())

    fun server(data: JSONObject = data()) = ApiServer(data).start().also { server = it }

    /**
     * The default is a plain launch. Tests pass the intent of a tapped notification or widget to
     * replay a launch from it.
     */
    fun launch(intent: Intent = Intent(context, MainActivity::class.java)): Dart {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return Dart(activity.flutterEngine!!)
    }

    /** The view inside [view] that shows [text]. */
    fun find(view: View, text: String): View? = when {
        // Depth-first, with children in index order; the first match wins, and any other leaf
        // gives null.
        view is TextView && view.text == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** Configures the session's server with consent and saves user-1's login; returns its view. */
    fun Dart.login(api: ApiServer, expiresAt: String = "2099-01-01T00:00:00Z"): Map<*, *> {
        // The server address and installation consent are configured before the login is saved.
        // The returned map is the session view, whose epoch the later calls must name.
        call(SESSION, "configure", mapOf("baseURL" to api.baseUrl, "consent" to true))
        return call(SESSION, "saveLogin", mapOf("accessToken" to "access-user-1", "refreshToken" to "refresh-user-1",
            "userId" to "user-1", "expiresAt" to expiresAt)).value as Map<*, *>
    }

    @After
    fun stopServer() {
        // The safe call covers tests that never start a server.
        server?.stop()
    }

    /** A new process has none of the singletons that outlive a test in the sandbox. */
    @Before
    fun newProcess() {
        // Reflection clears the static fields holding the shared session store and the WorkManager
        // instances, so each test builds its own. The field names must match those declared in the
        // classes.
        listOf(SharedSessionStore::class.java to "instance", WorkManagerImpl::class.java to "sDefaultInstance",
            WorkManagerImpl::class.java to "sDelegatedInstance").forEach { (type, name) ->
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // The ad SDK's static config and ready flag are reset, so the gromore_reward channel
        // starts uninitialised, as MainActivityTest expects.
        TTAdSdk.config = null
        TTAdSdk.ready = false
    }

    companion object {
        /**
         * The channel names the tests call directly. Each must match the name its channel
         * registers.
         */
        const val SESSION = "com.melvolor/shared_session"
        const val WIDGET = "com.melvolor/home_widget"
        const val PHOTO = "com.melvolor/personal_color_photo"
        const val REMINDER = "com.melvolor/outfit_reminder"
    }
}
