package com.sollevio.agrofacil

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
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
import java.security.MessageDigest
import java.util.concurrent.Executors
import javax.imageio.ImageIO

class SyncTest : AppTest() {
    private val bg = Executors.newSingleThreadExecutor()
    private fun <T> db(work: () -> T): T = bg.submit(work).get()
    private fun <T> inBackground(work: () -> T): T {
        val future = bg.submit(work)
        waitFor("background work", 60_000) { future.isDone }
        return future.get()
    }

    private fun cacheUser(password: String) = db {
        dao.insertUser(CachedUser().apply {
            id = 1; email = "user@mail.example"; passwordPlain = password
            passwordHash = MessageDigest.getInstance("SHA-256").digest(password.toByteArray())
                .joinToString("") { "%02x".format(it) }
        })
        setActiveUser(1)
    }

    private fun queue(type: String, json: String) = db {
        dao.insertOfflineRecord(OfflineRecord().apply { userId = 1; entityType = type; jsonData = json; createdAt = 1 })
    }

    private fun titles() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TITLE) }

    @Test
    fun formsSyncUpWithPhotoAndPullBackServerIds() {
        val backend = startBackend()
        cacheUser("campo123")
        db { dao.insertLivestock(OfflineLivestock().apply { name = "Vendida"; serverId = 99; userId = 1 }) }

        val livestock = start(LivestockMainActivity::class.java).get()
        livestock.click(R.id.fabAddAnimal)
        val form = follow(livestock, LivestockFormActivity::class.java).get()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        form.click(R.id.btnTakePhoto)
        val camera = shadowOf(form).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val pictures = form.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        File(pictures, output.lastPathSegment!!).writeBytes(jpeg)
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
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

        assertTrue(inBackground { SyncHelper.performSync(app) })
        assertEquals(0, db { dao.getAllOfflineRecords() }.size)
        val animal = db { dao.getAllLivestock() }.single()
        assertEquals("Lucero", animal.name)
        assertTrue(animal.serverId > 0)
        val photo = File(animal.image!!)
        assertEquals(pictures.canonicalPath, photo.parentFile!!.canonicalPath)
        assertArrayEquals(jpeg, photo.readBytes())
        assertArrayEquals(jpeg, inBackground { java.net.URL("$backend/assets/uploads/livestock/${photo.name}").readBytes() })
        assertTrue(db { dao.getAllCrops() }.single().serverId > 0)
        assertEquals("Finca El Roble", db { dao.getPropertyByServerId(1) }.name)
        assertEquals("Potrero Norte", db { dao.getPastureByServerId(1) }.name)
        assertNotNull(prefs.getString("last_sync_time", null))
    }

    @Test
    fun syncThatCannotPushKeepsTheQueue() {
        startBackend()
        cacheUser("otra")
        queue("product", """{"name":"Queso"}""")

        assertFalse(inBackground { SyncHelper.performSync(app) })
        assertEquals(1, db { dao.getAllOfflineRecords() }.size)
        assertTrue(titles().contains("Error de Conexión"))
        assertEquals("No se pudo conectar al servidor para sincronizar (HTTP 401).",
            shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1003)
                .extras.getString(Notification.EXTRA_TEXT))

        setActiveUser(-1)
        assertTrue(inBackground { SyncHelper.performSync(app) })
        assertEquals(1, db { dao.getAllOfflineRecords() }.size)

        setActiveUser(1)
        val closed = ServerSocket(0).use { it.localPort }
        System.setProperty("agrofacil.base_url", "http://127.0.0.1:$closed")
        val worker = TestListenableWorkerBuilder<SyncWorker>(app).build()
        assertEquals(ListenableWorker.Result.retry(), inBackground { runBlocking { worker.doWork() } })
        assertEquals(1, db { dao.getAllOfflineRecords() }.size)
    }

    @Test
    fun offlineLoginKeepsServerUserIdAndName() {
        startBackend()
        db { dao.insertUser(CachedUser().apply { id = 1700000000; email = "user@mail.example"; fullName = email; passwordHash = "viejo" }) }
        val login = start(NativeLoginActivity::class.java).get()
        val root = login.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val views = (0 until root.childCount).map { root.getChildAt(it) }
        val fields = views.filterIsInstance<EditText>()
        fields[0].setText("user@mail.example")
        fields[1].setText("campo123")
        views.filterIsInstance<Button>().first { it.text == "Ingresar Offline" }.performClick()
        waitFor { login.isFinishing }

        assertEquals(1, prefs.getInt("active_user_id", 0))
        assertNull(db { dao.getUserById(1700000000) })
        val user = db { dao.getUserById(1) }
        assertEquals("Ana Quispe", user.fullName)
        assertEquals("campo123", user.passwordPlain)
        follow(login, NativeDashboardActivity::class.java)
    }
}
