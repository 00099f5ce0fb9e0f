package com.sollevio.agrofacil

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherStartsMainActivityWithRoomOfflinePlugin() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val plugin = activity.bridge.getPlugin("RoomOffline").instance as RoomOfflinePlugin
        val db = RoomOfflinePlugin::class.java.getDeclaredField("db").apply { isAccessible = true }.get(plugin)
        assertSame(AppDatabase.getInstance(app), db)
    }
}
