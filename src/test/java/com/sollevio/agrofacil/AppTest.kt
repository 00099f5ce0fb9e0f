package com.sollevio.agrofacil

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.BufferedReader
import java.io.InputStreamReader

/** What every test here needs: the app, its database and preferences, screens, the plugin and the stub. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val dao: OfflineDao get() = AppDatabase.getInstance(app).offlineDao()
    val prefs: SharedPreferences get() = app.getSharedPreferences("agrofacil_prefs", Context.MODE_PRIVATE)
    private var backend: Process? = null
    private var callbackCount = 0

    @After
    fun closeAppState() {
        backend?.destroy()
        backend?.waitFor()
        System.clearProperty("agrofacil.base_url")
        // Room keeps one database per process, but every test has a new app and files folder.
        val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }

    fun setActiveUser(id: Int) = prefs.edit().putInt("active_user_id", id).commit()

    /** Starts stubs/backend.py on a free port and points the app at it; returns its base URL. */
    fun startBackend(): String {
        val process = ProcessBuilder("python3", "stubs/backend.py", "0")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        backend = process
        val line = BufferedReader(InputStreamReader(process.inputStream)).readLine()
            ?: error("backend stub did not start")
        val url = "http://" + line.substringAfter("listening on ")
        System.setProperty("agrofacil.base_url", url)
        return url
    }

    /** Wi-Fi up, or no active network at all. */
    fun setOnline(online: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setDefaultNetworkActive(online)
        if (online) {
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }
    }

    /** Runs the main looper until [condition] holds: the screens and the plugin work on background threads. */
    fun waitFor(what: String = "condition", timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(app, type)): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup()

    /** Opens the screen that [from] asked Android to start, from the intent it sent. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): ActivityController<T> {
        val intent = shadowOf(from).nextStartedActivity ?: error("${from.javaClass.simpleName} started nothing")
        if (intent.component?.className != type.name) error("expected ${type.simpleName}, got ${intent.component}")
        return start(type, intent)
    }

    /** Returns to a screen: Android pauses and resumes it around the one that closed. */
    fun <T : Activity> ActivityController<T>.comeBack(): ActivityController<T> = pause().resume()

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()
    fun Activity.type(id: Int, value: String) = findViewById<TextView>(id).setText(value)
    fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Calls a RoomOffline method as the web app does: a message to the WebView's androidBridge
     * interface; returns the answer that the bridge sends back to the page.
     */
    fun callPlugin(main: MainActivity, method: String, options: JSONObject = JSONObject()): JSONObject {
        val webView = shadowOf(main.bridge.webView)
        val callbackId = "test${++callbackCount}"
        val message = JSONObject().put("callbackId", callbackId).put("pluginId", "RoomOffline")
            .put("methodName", method).put("options", options)
        (webView.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message.toString())
        var answer: JSONObject? = null
        waitFor("answer to $method") {
            val js = webView.lastEvaluatedJavascript ?: ""
            if (js.contains("\"callbackId\":\"$callbackId\"")) {
                answer = JSONObject(js.substringAfter("fromNative(").removeSuffix(")"))
            }
            answer != null
        }
        return answer!!
    }
}
