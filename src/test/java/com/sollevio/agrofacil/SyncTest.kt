/*
 * Runs sync against the test backend and checks what is left in the queue, the Room tables, stored
 * photos and notifications. One test fills the livestock and crop forms, photo included. Sync must
 * then empty the queue, give both rows server ids, store and upload the photo bytes unchanged, and
 * pull properties and pastures. Other tests cover a rejected login, a guest active user and an
 * unreachable server, each of which keeps the queued record. They also cover a record whose image
 * file is gone, and which cached account sync logs in as. queue inserts a record for user 1
 * directly through the DAO.
 */
package com.sollevio.agrofacil

import android.app.Notification
import android.app.NotificationManager
import android.os.Environment
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import javax.imageio.ImageIO

class SyncTest : AppTest() {
    private fun queue(type: String, json: String) = bg {
        dao.insertOfflineRecord(OfflineRecord().apply { userId = 1; entityType = type; jsonData = json; createdAt = 1 })
    }

    private fun titles() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TITLE) }

    @Test
    fun formsSyncUpWithPhotoAndPullBackServerIds() {
        val backend = startBackend()
        cacheUser(1, "user@mail.example", "campo123")
        // After sync only Lucero is left, so this local row with server id 99 does not survive the
        // pull.
        bg { dao.insertLivestock(OfflineLivestock().apply { name = "Vendida"; serverId = 99; userId = 1 }) }

        val livestock = start(LivestockMainActivity::class.java).get()
        livestock.click(R.id.fabAddAnimal)
        val form = follow(livestock, LivestockFormActivity::class.java).get()
        allowCamera()
        form.click(R.id.btnTakePhoto)
        // A real 4x4 JPEG encoded with ImageIO, so the stored file and the uploaded copy can be
        // compared byte for byte.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        capture(form, jpeg)
        val pictures = form.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        form.type(R.id.tietName, "Lucero")
        form.type(R.id.tietEarringNumber, "A-12")
        form.type(R.id.actvSpecies, "Bovino")
        form.type(R.id.actvHealth, "Saludable")
        form.click(R.id.btnSave)
        waitFor { form.isFinishing }

        val crops = start(CropsMainActivity::class.java).get()
        crops.click(R.id.fabAddCrop)
        val cropForm = follow(crops, CropFormActivity::class.java).get()
        cropForm.type(R.id.tietCropName, "Lote Papa")
        cropForm.type(R.id.actvCropType, "Papa")
        cropForm.type(R.id.tietArea, "1.5")
        cropForm.type(R.id.actvGrowthStatus, "Siembra")
        cropForm.type(R.id.actvCropHealth, "Saludable")
        cropForm.click(R.id.btnSaveCrop)
        waitFor { cropForm.isFinishing }

        assertTrue(sync())
        assertEquals(0, bg { dao.getAllOfflineRecords() }.size)
        val animal = bg { dao.getAllLivestock() }.single()
        assertEquals("Lucero", animal.name)
        assertTrue(animal.serverId > 0)
        val photo = File(animal.image!!)
        // The photo must be kept in the app's external Pictures directory.
        assertEquals(pictures.canonicalPath, photo.parentFile!!.canonicalPath)
        assertArrayEquals(jpeg, photo.readBytes())
        // Downloading the upload back from the backend proves the server received the same bytes.
        assertArrayEquals(jpeg, bg { java.net.URL("$backend/assets/uploads/livestock/${photo.name}").readBytes() })
        assertTrue(bg { dao.getAllCrops() }.single().serverId > 0)
        assertEquals("Finca El Roble", bg { dao.getPropertyByServerId(1) }.name)
        assertEquals("Potrero Norte", bg { dao.getPastureByServerId(1) }.name)
        assertNotNull(prefs.getString("last_sync_time", null))
    }

    @Test
    fun syncThatCannotPushKeepsTheQueue() {
        startBackend()
        // The cached password is wrong, so the backend rejects the login and the 401 status
        // appears in the text of notification 1003.
        cacheUser(1, "user@mail.example", "otra")
        queue("product", """{"name":"Queso"}""")

        assertFalse(sync())
        assertEquals(1, bg { dao.getAllOfflineRecords() }.size)
        assertTrue(titles().contains("Error de Conexión"))
        assertEquals("No se pudo conectar al servidor para sincronizar (HTTP 401).",
            shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1003)
                .extras.getString(Notification.EXTRA_TEXT))

        // With active user -1, sync reports success yet leaves the queued record untouched.
        setActiveUser(-1)
        assertTrue(sync())
        assertEquals(1, bg { dao.getAllOfflineRecords() }.size)

        setActiveUser(1)
        // Binds a free port and closes it at once, so any connection to that port fails.
        val closed = ServerSocket(0).use { it.localPort }
        System.setProperty("agrofacil.base_url", "http://127.0.0.1:$closed")
        val worker = TestListenableWorkerBuilder<SyncWorker>(app).build()
        // An unreachable server makes the worker ask to be retried, and the queue stays as it was.
        assertEquals(ListenableWorker.Result.retry(), bg { runBlocking { worker.doWork() } })
        assertEquals(1, bg { dao.getAllOfflineRecords() }.size)
    }

    @Test
    fun recordWhosePhotoIsGoneStillSyncs() {
        startBackend()
        cacheUser(1, "user@mail.example", "campo123")
        queue("product", """{"name":"Queso","image":"/no/such/photo.jpg"}""")

        assertTrue(sync())
        assertEquals(0, bg { dao.getAllOfflineRecords() }.size)
        assertEquals("Queso", bg { dao.getAllProducts() }.single().name)
    }

    @Test
    fun syncLogsInOnlyAsTheActiveAccount() {
        startBackend()
        // The active user cached under the id of an offline login: the server knows it as user 1
        cacheUser(1700000000, "user@mail.example", "campo123")
        setActiveUser(1)
        queue("product", """{"name":"Queso"}""")
        assertTrue(sync())
        assertEquals(0, bg { dao.getAllOfflineRecords() }.size)

        // Another account is the only one cached: its session would take user 1's records
        bg { dao.deleteUserById(1700000000) }
        cacheUser(2, "productor@mail.example", "llama456")
        setActiveUser(1)
        queue("product", """{"name":"Leche"}""")
        // The refused sync keeps user 1 active and its record queued.
        assertFalse(sync())
        assertEquals(1, prefs.getInt("active_user_id", 0))
        assertEquals(1, bg { dao.getAllOfflineRecords() }.size)
    }

    @Test
    fun offlineLoginKeepsServerUserIdAndName() {
        startBackend()
        // The server's email is cached under another id with an old hash. A successful login must
        // replace that row with user 1, the server's full name and the typed password.
        bg { dao.insertUser(CachedUser().apply { id = 1700000000; email = "user@mail.example"; fullName = email; passwordHash = "viejo" }) }
        val login = start(NativeLoginActivity::class.java).get()
        login.login("user@mail.example", "campo123")
        waitFor { login.isFinishing }

        assertEquals(1, prefs.getInt("active_user_id", 0))
        // The row under the old id is gone rather than kept next to the new one.
        assertNull(bg { dao.getUserById(1700000000) })
        val user = bg { dao.getUserById(1) }
        assertEquals("Ana Quispe", user.fullName)
        assertEquals("campo123", user.passwordPlain)
        follow(login, NativeDashboardActivity::class.java)
    }
}
