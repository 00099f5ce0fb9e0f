/*
 * Exercises the plugin methods that MainActivity exposes to the web app. Each test calls a method
 * by name with a JSON options object, then checks the success flag, the returned data, the Room
 * tables and the shared preferences. The helpers ok and rejected wrap callPlugin so that every
 * call asserts its outcome before its result is used. db reaches the DAO inside bg. The tests
 * cover user caching and offline login, moving guest records to a new account, the product,
 * livestock and record queues, field validation, sync against the test backend, and how URL loads
 * are routed depending on connectivity and the active user.
 */
package com.sollevio.agrofacil

import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PluginTest : AppTest() {
    /**
     * put keeps each value's own type, so ints stay ints and doubles stay doubles in the options
     * the plugin reads. A repeated key keeps its last value.
     */
    private fun opts(vararg pairs: Pair<String, Any>) = JSONObject().apply { pairs.forEach { put(it.first, it.second) } }

    /** Calls [method] and returns its data, failing unless it succeeded. */
    private fun ok(main: MainActivity, method: String, options: JSONObject = JSONObject()): JSONObject {
        val answer = callPlugin(main, method, options)
        // The whole answer is the assertion message, so a failing call shows what the plugin
        // returned.
        assertTrue("$method: $answer", answer.getBoolean("success"))
        // A success without a data object yields an empty JSONObject, so methods that return
        // nothing can still go through ok.
        return answer.optJSONObject("data") ?: JSONObject()
    }

    /** Calls [method] and returns its error message, failing unless it was rejected. */
    private fun rejected(main: MainActivity, method: String, options: JSONObject): String {
        val answer = callPlugin(main, method, options)
        assertTrue("$method: $answer", !answer.getBoolean("success"))
        // The tests compare this message verbatim, so changing the plugin's wording breaks them.
        return answer.getJSONObject("error").getString("message")
    }

    /**
     * dao is the receiver of the block, so test code calls DAO methods such as getAllProducts()
     * directly.
     */
    private fun <T> db(block: OfflineDao.() -> T): T = bg { dao.block() }

    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so each call sees only
     * starts made since the previous one. It gives null when nothing was started.
     */
    private fun startedScreen(main: MainActivity) = shadowOf(main).nextStartedActivity?.component?.className

    @Test
    fun usersSaveLoginAndActiveUser() {
        setOnline(false)
        val main = start(MainActivity::class.java).get()
        ok(main, "saveUser", opts("id" to 5, "email" to "ana@mail.example", "fullName" to "Ana", "password" to "campo123"))
        // Clears the active user so that the offline login below has to set it to 5 itself.
        setActiveUser(0)

        val user = ok(main, "loginOffline", opts("email" to "ana@mail.example", "password" to "campo123")).getJSONObject("user")
        assertEquals(5, user.getInt("id"))
        assertEquals("Ana", user.getString("fullName"))
        assertEquals(5, prefs.getInt("active_user_id", 0))
        assertEquals("Contraseña incorrecta",
            rejected(main, "loginOffline", opts("email" to "ana@mail.example", "password" to "otra")))
        // A wrong password and an unknown email must produce different messages.
        assertEquals("Usuario no registrado en este dispositivo",
            rejected(main, "loginOffline", opts("email" to "otro@mail.example", "password" to "campo123")))

        // The web app saves the profile again without the password: the cached one stays.
        ok(main, "saveUser", opts("id" to 5, "email" to "ana@mail.example", "fullName" to "Ana Quispe"))
        ok(main, "loginOffline", opts("email" to "ana@mail.example", "password" to "campo123"))
        val active = ok(main, "getActiveUser")
        assertEquals(5, active.getInt("id"))
        assertEquals("Ana Quispe", active.getString("fullName"))
        assertEquals("campo123", active.getString("passwordPlain"))
    }

    @Test
    fun migrateMovesGuestRecordsToNewUser() {
        setOnline(false)
        val main = start(MainActivity::class.java).get()
        ok(main, "saveUser", opts("id" to -1, "email" to "invitado@local", "password" to "x"))
        ok(main, "saveProduct", opts("userId" to -1, "name" to "Papa"))
        // The user 4 product is the control: migration must leave it with its owner.
        ok(main, "saveProduct", opts("userId" to 4, "name" to "Maíz"))
        ok(main, "saveLivestock", opts("userId" to -1, "name" to "Lola", "species" to "bovino"))
        ok(main, "saveOfflineRecord", opts("userId" to -1, "entityType" to "product", "jsonData" to "{}"))
        db {
            insertCrop(OfflineCrop().apply { userId = -1; name = "Quinua" })
            insertReminder(OfflineReminder().apply { userId = -1; title = "Vacunar" })
            insertInput(OfflineInput().apply { userId = -1; itemName = "Diésel" })
            insertProperty(OfflineProperty().apply { userId = -1; name = "Chacra" })
        }

        // A zero id is rejected before anything changes, so the active user is still -1
        // afterwards.
        assertEquals("newUserId must be positive", rejected(main, "migrateOfflineUserData", opts("newUserId" to 0)))
        assertEquals(-1, prefs.getInt("active_user_id", 0))
        ok(main, "migrateOfflineUserData", opts("newUserId" to 9))

        assertEquals(9, prefs.getInt("active_user_id", 0))
        val owners = db {
            listOf(getAllProducts().map { it.name to it.userId }.toSet(), getAllLivestock().map { it.userId },
                getAllCrops().map { it.userId }, getAllOfflineRecords().map { it.userId },
                getAllReminders().map { it.userId }, getAllInputs().map { it.userId },
                getAllProperties().map { it.userId }, getAllUsers().map { it.id })
        }
        // The expected list follows the listOf order above. The product set keeps Maíz at user 4,
        // and the seven single-element lists (livestock, crops, records, reminders, inputs,
        // properties and the user row) are each owned by 9.
        assertEquals(listOf(setOf("Papa" to 9, "Maíz" to 4)) + List(7) { listOf(9) }, owners)
        // The cached user row itself now sits under id 9 and keeps its email.
        assertEquals("invitado@local", db { getUserById(9) }.email)
    }

    @Test
    fun productsLivestockAndRecordQueue() {
        setOnline(false)
        val main = start(MainActivity::class.java).get()
        ok(main, "saveProduct", opts("userId" to 3, "name" to "Queso", "category" to "lacteos", "price" to 12.5,
            "stock" to 30, "deliveryAvailable" to 1))
        ok(main, "saveLivestock", opts("userId" to 3, "name" to "Lola", "species" to "bovino", "ageYears" to 3,
            "weightKg" to 420.5, "vaccinated" to 1, "healthStatus" to "sano"))
        // The rows are still returned after clearOfflineData, so this call must leave the product
        // and livestock rows in place.
        ok(main, "clearOfflineData")

        val data = ok(main, "getOfflineData")
        val product = data.getJSONArray("products").getJSONObject(0)
        // unit comes back as unidad although it was never sent, and camelCase options are read
        // back under snake_case keys such as delivery_available.
        assertEquals(listOf(3, "Queso", "lacteos", 12.5, "unidad", 30, 1),
            listOf("userId", "name", "category", "price", "unit", "stock", "delivery_available").map { product.get(it) })
        val animal = data.getJSONArray("livestock").getJSONObject(0)
        // quantity is 1 although no quantity was given.
        assertEquals(listOf(3, "Lola", "bovino", 3, 420.5, 1, 1, "sano"),
            listOf("userId", "name", "species", "age_years", "weight_kg", "quantity", "vaccinated", "health_status")
                .map { animal.get(it) })

        ok(main, "saveOfflineRecord", opts("userId" to 3, "entityType" to "product", "jsonData" to "{\"name\":\"Queso\"}"))
        ok(main, "saveOfflineRecord", opts("userId" to 3, "entityType" to "livestock", "jsonData" to "{\"name\":\"Lola\"}"))
        val records = ok(main, "getOfflineRecords").getJSONArray("records")
        // Compared as a set so the order in which records come back does not matter.
        assertEquals(setOf(Triple(3, "product", "{\"name\":\"Queso\"}"), Triple(3, "livestock", "{\"name\":\"Lola\"}")),
            (0 until records.length()).map { records.getJSONObject(it).run { Triple(getInt("userId"), getString("entityType"), getString("jsonData")) } }.toSet())
        ok(main, "clearOfflineRecords")
        assertEquals(0, ok(main, "getOfflineRecords").getJSONArray("records").length())
    }

    @Test
    fun requiredFieldsAreRejected() {
        setOnline(false)
        val main = start(MainActivity::class.java).get()
        assertEquals("Email is required", rejected(main, "saveUser", opts("id" to 5, "password" to "campo123")))
        assertEquals("Email and password are required",
            rejected(main, "loginOffline", opts("email" to "ana@mail.example")))
        assertEquals("Product name is required", rejected(main, "saveProduct", opts("userId" to 3, "price" to 4)))
        assertEquals("Name and species are required", rejected(main, "saveLivestock", opts("userId" to 3, "name" to "Lola")))
        assertEquals("EntityType and JsonData are required",
            rejected(main, "saveOfflineRecord", opts("userId" to 3, "entityType" to "product")))

        // Five rejected calls wrote nothing to any of the four tables and left the active user at
        // the default 0.
        assertEquals(listOf(0, 0, 0, 0), db { listOf(getAllUsers(), getAllProducts(), getAllLivestock(), getAllOfflineRecords()).map { it.size } })
        assertEquals(0, prefs.getInt("active_user_id", 0))
    }

    @Test
    fun syncDataPushesQueueAndPullsServerData() {
        startBackend()
        setOnline(true)
        val main = start(MainActivity::class.java).get()
        ok(main, "saveUser", opts("id" to 1, "email" to "user@mail.example", "fullName" to "Ana Quispe", "password" to "campo123"))
        ok(main, "saveOfflineRecord", opts("userId" to 1, "entityType" to "product",
            "jsonData" to "{\"name\":\"Papa nativa\",\"price\":5,\"unit\":\"kg\"}"))

        // The outer success belongs to the plugin call, and this inner flag is the sync result
        // inside data.
        assertTrue(ok(main, "syncData").getBoolean("success"))
        assertEquals(0, ok(main, "getOfflineRecords").getJSONArray("records").length())
        // The test never saves Finca El Roble, so it can only have arrived from the backend in the
        // pull.
        assertEquals(listOf("Finca El Roble"), db { getAllProperties().map { it.name } })
        // Filtering on serverId above 0 keeps only the rows that carry a server id.
        assertEquals(listOf("Papa nativa"), db { getAllProducts().filter { it.serverId > 0 }.map { it.name } })

        ok(main, "saveOfflineRecord", opts("userId" to 1, "entityType" to "product", "jsonData" to "{\"name\":\"Quinua\"}"))
        assertTrue(ok(main, "triggerImmediateSync").getBoolean("success"))
        // There is no waitFor here: the second product must already be synced when the call
        // answers.
        assertEquals(setOf("Papa nativa", "Quinua"), db { getAllProducts().filter { it.serverId > 0 }.map { it.name }.toSet() })
    }

    @Test
    fun openMethodsStartNativeScreens() {
        setOnline(true)
        setActiveUser(3)
        val main = start(MainActivity::class.java).get()
        // Each method must start exactly its own screen. startedScreen consumes the intent, so
        // every loop pass checks only its own start.
        for ((method, screen) in listOf("openNativeDashboard" to NativeDashboardActivity::class.java,
                "openLivestockMainActivity" to LivestockMainActivity::class.java,
                "openCropsMainActivity" to CropsMainActivity::class.java)) {
            ok(main, method)
            assertEquals(method, screen.name, startedScreen(main))
        }
        ok(main, "openProductMainActivity")
        // This screen is entered through follow and must still be open, not just requested.
        val products = follow(main, ProductMainActivity::class.java).get()
        assertTrue(!products.isFinishing)
    }

    @Test
    fun shouldOverrideLoadRoutesPagesByNetworkAndUser() {
        val main = start(MainActivity::class.java).get()
        val webView = main.bridge.webView
        // A page the web app navigates to, through Capacitor's WebViewClient (false: the WebView loads it).
        fun load(path: String, screen: Class<*>?, handled: Boolean = screen != null) {
            // The path is the assertion message, so a failure names the route.
            assertEquals(path, handled, shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, main.bridge.localUrl + path))
            // A null screen asserts that no activity was started for this path.
            assertEquals(path, screen?.name, startedScreen(main))
        }

        setOnline(true)
        setActiveUser(3)
        load("/ganado/gestion", LivestockMainActivity::class.java)
        load("/cultivos/gestion", CropsMainActivity::class.java)
        load("/mis-productos", ProductMainActivity::class.java)
        load("/perfil", null)
        setActiveUser(0)
        // With no active user, even online, /mis-productos is left to the WebView.
        load("/mis-productos", null)

        setOnline(false)
        // Offline, the dashboard, livestock, product and crop routes all open native screens,
        // whatever the active user.
        load("/", NativeDashboardActivity::class.java)
        load("/dashboard", NativeDashboardActivity::class.java)
        load("/mi-ganado", LivestockMainActivity::class.java)
        load("/mis-productos", ProductMainActivity::class.java)
        load("/cultivos", CropsMainActivity::class.java)
        load("/login", null)
        assertNull(ShadowToast.getTextOfLatestToast())
        // Offline /perfil is intercepted without opening a screen. Its toast only appears after
        // the main looper has run the posted work.
        load("/perfil", null, handled = true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Esta sección requiere conexión a internet.", ShadowToast.getTextOfLatestToast())
    }
}
