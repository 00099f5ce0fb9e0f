/*
 * Checks app start and logout. The launcher intent must resolve to MainActivity. Its RoomOffline
 * plugin must hold, in its private db field read by reflection, the same AppDatabase that
 * getInstance returns. Logging out from the dashboard must remove active_user_id, pass through
 * MainActivity with force_logout set, and end on the offline login screen.
 */
package com.sollevio.agrofacil

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun launcherStartsMainActivityWithRoomOfflinePlugin() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        val main = start(MainActivity::class.java, launch).get()
        val plugin = main.bridge.getPlugin("RoomOffline").instance as RoomOfflinePlugin
        // The field is private, so reflection with isAccessible is needed to compare the instance.
        val db = RoomOfflinePlugin::class.java.getDeclaredField("db").apply { isAccessible = true }.get(plugin)
        assertSame(AppDatabase.getInstance(app), db)
    }

    @Test
    fun logoutFromDashboardReachesOfflineLogin() {
        setActiveUser(7)
        val dashboard = start(NativeDashboardActivity::class.java).get()
        dashboard.click(R.id.btnLogout)

        assertFalse(prefs.contains("active_user_id"))
        val main = follow(dashboard, MainActivity::class.java).get()
        assertTrue(main.intent.getBooleanExtra("force_logout", false))
        follow(main, NativeLoginActivity::class.java)
    }
}
