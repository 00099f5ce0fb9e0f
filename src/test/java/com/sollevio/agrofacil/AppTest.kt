package com.sollevio.agrofacil

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.Manifest
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.security.MessageDigest
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** What every test here needs: the app, its database and preferences, screens, the plugin and the stub. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val dao: OfflineDao get() = AppDatabase.getInstance(app).offlineDao()
    val prefs: SharedPreferences get() = app.getSharedPreferences("agrofacil_prefs", Context.MODE_PRIVATE)
    private var backend: Process? = null
    private var callbackCount = 0
    private val background = Executors.newSingleThreadExecutor()

    @After
    fun closeAppState() {
        backend?.destroy()
        backend?.waitFor()
        System.clearProperty("agrofacil.base_url")
        // Room keeps one database per process, but every test has a new app and files folder.
        // The old one is left open: closing it while a screen's thread still opens it deadlocks.
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // FileProvider keeps its roots in a static map that would outlive this test's folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Runs [work] off the main thread, which Room refuses queries on, while the main looper runs. */
    fun <T> bg(work: () -> T): T {
        val future = background.submit(Callable { work() })
        waitFor("background work", 60_000) { future.isDone }
        return future.get()
    }

    fun sync(): Boolean = bg { SyncHelper.performSync(app) }

    /** A user cached on this device, as a login leaves it, made the active one. */
    fun cacheUser(id: Int, email: String, password: String, fullName: String = email) {
        bg {
            dao.insertUser(CachedUser().apply {
                this.id = id; this.email = email; this.fullName = fullName; passwordPlain = password
                passwordHash = MessageDigest.getInstance("SHA-256").digest(password.toByteArray())
                    .joinToString("") { "%02x".format(it) }
            })
        }
        setActiveUser(id)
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
    fun View.t(id: Int) = findViewById<TextView>(id).text.toString()
    fun Activity.errorOf(id: Int) = findViewById<TextView>(id).error?.toString()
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

    /** The rows of a RecyclerView after a layout pass. */
    fun rows(rv: RecyclerView): List<View> {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /** Clicks item [which] of the latest list dialog. */
    fun pick(which: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, which, 0)

    /** The text that [a] shared through a chooser of an ACTION_SEND. */
    fun shared(a: Activity): String {
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        return send.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    fun allowCamera() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

    /**
     * Plays the camera for the ACTION_IMAGE_CAPTURE that [a] started: writes [photo] into EXTRA_OUTPUT and answers OK, or
     * answers CANCELED when [photo] is null. The answer goes to [to]: [a], or the screen Android re-created meanwhile.
     */
    fun capture(a: Activity, photo: ByteArray? = "foto".toByteArray(), to: () -> Activity = { a }) {
        val sent = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, sent.intent.action)
        val name = sent.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!
        photo?.let { listOf(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), a.filesDir).map { File(it, name) }.first { it.exists() }.writeBytes(it) }
        shadowOf(to()).callOnActivityResult(sent.requestCode, if (photo == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, null)
    }

    fun isPhoto(path: String?) = File(path!!).readText() == "foto"

    /** The offline login screen builds its views in code, in one vertical layout. */
    fun NativeLoginActivity.views(): List<View> =
        (findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).let { root -> (0 until root.childCount).map { root.getChildAt(it) } }

    fun NativeLoginActivity.login(email: String, password: String) {
        val fields = views().filterIsInstance<EditText>()
        fields[0].setText(email)
        fields[1].setText(password)
        views().filterIsInstance<Button>().single { it.text == "Ingresar Offline" }.performClick()
    }
}
