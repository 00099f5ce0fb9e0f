package com.sollevio.agrofacil

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PluginTest : AppTest() {
    @Test
    fun usersSaveLoginAndActiveUser() {
        val main = start(MainActivity::class.java).get()
        val saved = callPlugin(main, "saveUser", JSONObject().put("id", 5).put("email", "ana@mail.example")
            .put("fullName", "Ana").put("password", "campo123"))
        assertTrue(saved.toString(), saved.getBoolean("success"))

        val right = callPlugin(main, "loginOffline", JSONObject().put("email", "ana@mail.example").put("password", "campo123"))
        assertEquals(5, right.getJSONObject("data").getJSONObject("user").getInt("id"))
        val wrong = callPlugin(main, "loginOffline", JSONObject().put("email", "ana@mail.example").put("password", "otra"))
        assertFalse(wrong.getBoolean("success"))
        assertEquals("Contraseña incorrecta", wrong.getJSONObject("error").getString("message"))

        val active = callPlugin(main, "getActiveUser").getJSONObject("data")
        assertEquals("campo123", active.getString("passwordPlain"))
    }
}
