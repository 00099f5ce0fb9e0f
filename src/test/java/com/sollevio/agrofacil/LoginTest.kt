/*
 * Tests the offline login path. The login screen is reached by starting MainActivity with
 * force_logout while the base URL points at a closed local port, so network calls fail and the
 * outcome rests on the local user cache. The tests cover a cached login, errors for empty fields
 * and a wrong password, and guest mode.
 */
package com.sollevio.agrofacil

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

class LoginTest : AppTest() {
    /** The offline login as the dashboard's logout reaches it, with no backend listening. */
    private fun openLogin(): NativeLoginActivity {
        // Port 0 lets the system pick a free port, and use closes the socket before the URL is
        // set.
        System.setProperty("agrofacil.base_url", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        val main = start(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("force_logout", true)).get()
        return follow(main, NativeLoginActivity::class.java).get()
    }

    /**
     * The error is taken to be the last TextView on the screen.
     */
    private fun NativeLoginActivity.error() = views().filterIsInstance<TextView>().last()

    /** A user that logged in on this device before, and then logged out. */
    private fun cacheAna() {
        cacheUser(5, "user@mail.example", "campo123", "Ana Quispe")
        // Only the active id is removed; the cached user stays.
        prefs.edit().remove("active_user_id").commit()
    }

    @Test
    fun cachedLoginFallsBackToLocalUserAndOpensDashboard() {
        cacheAna()
        val login = openLogin()
        login.login("user@mail.example", "campo123")
        waitFor("login") { login.isFinishing }
        assertEquals(5, prefs.getInt("active_user_id", 0))
        val dashboard = follow(login, NativeDashboardActivity::class.java).get()
        waitFor("greeting") { dashboard.text(R.id.tvWelcome) == "¡Hola, Ana Quispe!" }
    }

    @Test
    fun wrongPasswordAndEmptyFieldsShowErrorsAndStartNothing() {
        cacheAna()
        val login = openLogin()
        login.login("user@mail.example", "")
        assertEquals("Complete todos los campos", login.error().text.toString())
        login.login("", "campo123")
        assertEquals("Complete todos los campos", login.error().text.toString())

        login.login("user@mail.example", "otra")
        // A wrong password is judged only after the network attempt fails, hence the 15 000 ms
        // wait.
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
        // The guest is cached as user -1 named Invitado and made the active user.
        assertEquals("Invitado", bg { dao.getUserById(-1) }.fullName)
        assertEquals(-1, prefs.getInt("active_user_id", 0))
        follow(login, NativeDashboardActivity::class.java)
    }
}
