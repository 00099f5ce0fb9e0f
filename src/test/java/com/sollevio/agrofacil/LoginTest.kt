package com.sollevio.agrofacil

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.concurrent.Callable
import java.util.concurrent.Executors

class LoginTest : AppTest() {
    private fun <T> bg(work: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable { work() }).get()

    /** The offline login as the dashboard's logout reaches it, with no backend listening. */
    private fun openLogin(): NativeLoginActivity {
        System.setProperty("agrofacil.base_url", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        val main = start(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("force_logout", true)).get()
        return follow(main, NativeLoginActivity::class.java).get()
    }

    private fun NativeLoginActivity.views(): List<View> =
        findViewById<ViewGroup>(android.R.id.content).getChildAt(0).let { root -> (0 until (root as ViewGroup).childCount).map { root.getChildAt(it) } }

    private fun NativeLoginActivity.login(email: String, password: String) {
        val fields = views().filterIsInstance<EditText>()
        fields[0].setText(email)
        fields[1].setText(password)
        views().filterIsInstance<Button>().single { it.text == "Ingresar Offline" }.performClick()
    }

    private fun NativeLoginActivity.error() = views().filterIsInstance<TextView>().last()

    private fun cacheUser() = bg {
        val hash = MessageDigest.getInstance("SHA-256").digest("campo123".toByteArray()).joinToString("") { "%02x".format(it) }
        dao.insertUser(CachedUser().apply { id = 5; email = "user@mail.example"; fullName = "Ana Quispe"; passwordHash = hash })
    }

    @Test
    fun cachedLoginFallsBackToLocalUserAndOpensDashboard() {
        cacheUser()
        val login = openLogin()
        login.login("user@mail.example", "campo123")
        waitFor("login") { login.isFinishing }
        assertEquals(5, prefs.getInt("active_user_id", 0))
        val dashboard = follow(login, NativeDashboardActivity::class.java).get()
        waitFor("greeting") { dashboard.text(R.id.tvWelcome) == "¡Hola, Ana Quispe!" }
    }

    @Test
    fun wrongPasswordAndEmptyFieldsShowErrorsAndStartNothing() {
        cacheUser()
        val login = openLogin()
        login.login("user@mail.example", "")
        assertEquals("Complete todos los campos", login.error().text.toString())
        login.login("", "campo123")
        assertEquals("Complete todos los campos", login.error().text.toString())

        login.login("user@mail.example", "otra")
        waitFor("error", 15_000) { login.error().visibility == View.VISIBLE && login.error().text.toString() == "Contraseña incorrecta" }
        assertFalse(login.isFinishing)
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(prefs.contains("active_user_id"))
    }

    @Test
    fun guestIsCachedAsUserMinusOneAndOpensDashboard() {
        val login = openLogin()
        login.views().filterIsInstance<Button>().single { it.text == "Usar sin cuenta (Invitado)" }.performClick()
        waitFor("guest") { login.isFinishing }
        assertEquals("Invitado", bg { dao.getUserById(-1) }.fullName)
        assertEquals(-1, prefs.getInt("active_user_id", 0))
        follow(login, NativeDashboardActivity::class.java)
    }
}
