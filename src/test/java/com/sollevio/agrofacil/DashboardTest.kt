/*
 * Checks that NativeDashboardActivity shows data for the active user only: counts, pending
 * reminders, the fuel summary, the upload queue and the last sync time, plus the guest greeting,
 * the navigation buttons and the sync button online and offline. Each test seeds the database or
 * preferences, starts the screen, waits for its text to settle and compares the Spanish strings it
 * shows.
 */
package com.sollevio.agrofacil

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class DashboardTest : AppTest() {
    /**
     * Queues one upload record for user 1 whose JSON holds only the name that the dashboard lists
     * as a pending item.
     */
    private fun queue(type: String, name: String) = dao.insertOfflineRecord(OfflineRecord().apply {
        userId = 1; entityType = type; jsonData = """{"name":"$name"}"""; createdAt = System.nanoTime()
    })

    @Test
    fun showsActiveUsersCountsQueueFuelAndLastSync() {
        cacheUser(1, "user@mail.example", "campo123", "Ana Quispe")
        bg {
            // Crops use 3 - user, so user 1 ends up with two animals, one crop and two products,
            // matching the totals asserted below.
            for (user in listOf(1, 1, 2)) {
                dao.insertLivestock(OfflineLivestock().apply { userId = user })
                dao.insertCrop(OfflineCrop().apply { userId = 3 - user })
                dao.insertProduct(OfflineProduct().apply { userId = user; name = "p" })
            }
            // User 1 has two open reminders; the completed one and user 2's reminder are not
            // counted.
            for ((user, done) in listOf(1 to 0, 1 to 0, 1 to 1, 2 to 0)) {
                dao.insertReminder(OfflineReminder().apply { userId = user; isCompleted = done })
            }
            // Only user 1's Gasolina Extra (20.0) and DIESEL (15.5) count as fuel; Urea is not
            // fuel, and the other Gasolina belongs to user 2.
            for ((user, name, quantity) in listOf(Triple(1, "Gasolina Extra", 20.0), Triple(1, "DIESEL", 15.5),
                    Triple(1, "Urea", 50.0), Triple(2, "Gasolina", 99.0))) {
                dao.insertInput(OfflineInput().apply { userId = user; itemName = name; this.quantity = quantity })
            }
            queue("livestock", "Lucera")
            queue("product", "Queso fresco")
        }
        val ctl = start(NativeDashboardActivity::class.java)
        val dashboard = ctl.get()
        // With no last_sync_time stored, the line reads Nunca; that value is awaited before the
        // other fields are read.
        waitFor("statistics") { dashboard.text(R.id.tvLastSyncTime) == "Última sincronización: Nunca" }
        assertEquals("¡Hola, Ana Quispe!", dashboard.text(R.id.tvWelcome))
        assertEquals("Registrados localmente: 2 animales", dashboard.text(R.id.tvTotalAnimals))
        assertEquals("Lotes de cultivo activos: 1 lotes", dashboard.text(R.id.tvTotalCrops))
        assertEquals("Registrados localmente: 2 productos", dashboard.text(R.id.tvTotalProducts))
        assertEquals("Tienes 2 recordatorio(s) pendiente(s)", dashboard.text(R.id.tvTotalReminders))
        assertEquals("Combustible: 20.0 L Gasolina / 15.5 L Diésel", dashboard.text(R.id.tvTotalInputsSummary))
        assertEquals("Tienes 2 registro(s) pendiente(s) por subir.", dashboard.text(R.id.tvSyncQueueStatus))
        val items = dashboard.findViewById<LinearLayout>(R.id.layoutPendingItems)
        assertEquals(listOf("• 🐄 Ganado: Lucera", "• 🛍️ Producto: Queso fresco"),
            (0 until items.childCount).map { (items.getChildAt(it) as TextView).text.toString() })

        // commit() writes synchronously, so the stored time is already in place when the screen
        // comes back.
        prefs.edit().putString("last_sync_time", "2030-05-20 10:00:00").commit()
        ctl.comeBack()
        waitFor("stored last sync") { dashboard.text(R.id.tvLastSyncTime) == "Última sincronización: 2030-05-20 10:00:00" }
    }

    @Test
    fun withoutUserGreetsProductorAndShowsEverythingSynced() {
        // Without a cached user, the greeting falls back to Productor and the empty queue hides
        // the pending list.
        val dashboard = start(NativeDashboardActivity::class.java).get()
        waitFor("greeting") { dashboard.text(R.id.tvWelcome) == "¡Hola, Productor!" }
        waitFor("queue status") { dashboard.text(R.id.tvSyncQueueStatus) == "Todos tus datos están sincronizados con el servidor." }
        assertEquals(View.GONE, dashboard.findViewById<View>(R.id.layoutPendingItems).visibility)
    }

    @Test
    fun buttonsOpenEachModuleAndWebModeCloses() {
        val dashboard = start(NativeDashboardActivity::class.java).get()
        val modules = listOf<Pair<Int, Class<out Activity>>>(R.id.btnGoLivestock to LivestockMainActivity::class.java,
            R.id.btnGoCrops to CropsMainActivity::class.java, R.id.btnGoProducts to ProductMainActivity::class.java,
            R.id.btnGoReminders to RemindersMainActivity::class.java, R.id.btnGoInputs to InputsMainActivity::class.java)
        for ((button, screen) in modules) {
            dashboard.click(button)
            follow(dashboard, screen)
        }
        // The web mode button is only required to finish the dashboard.
        dashboard.click(R.id.btnGoWeb)
        assertTrue(dashboard.isFinishing)
    }

    @Test
    fun syncNowRunsSyncWorkerAndEmptiesQueueButNeedsNetwork() {
        cacheUser(1, "user@mail.example", "campo123", "Ana Quispe")
        bg { queue("product", "Queso fresco") }
        val dashboard = start(NativeDashboardActivity::class.java).get()
        waitFor("queue shown") { dashboard.text(R.id.tvSyncQueueStatus) == "Tienes 1 registro(s) pendiente(s) por subir." }

        startBackend()
        setOnline(true)
        // A SynchronousExecutor makes the work enqueued by the sync button run on the calling
        // thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        dashboard.click(R.id.btnSyncNow)
        waitFor("synced", 30_000) {
            dashboard.text(R.id.tvSyncQueueStatus) == "Todos tus datos están sincronizados con el servidor."
        }
        // The queue must also be empty in the database, not only on screen.
        assertEquals(0, bg { dao.getAllOfflineRecords() }.size)
        assertEquals("Sincronización completada", ShadowToast.getTextOfLatestToast())

        // Offline, the button only shows a toast, and the message is read without waiting.
        setOnline(false)
        dashboard.click(R.id.btnSyncNow)
        assertEquals("No hay conexión a internet disponible", ShadowToast.getTextOfLatestToast())
    }
}
