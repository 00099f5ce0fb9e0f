/*
 * Starts the app as the launcher does, with the backend stub running. It then prints what comes
 * up: the main screen's title, the URL its WebView loaded, the RoomOffline plugin and the
 * backend's URL.
 */
package com.sollevio.agrofacil

import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The README's start: the launcher intent under Robolectric, with the backend stub running. */
class AppStart : AppTest() {
    @Test
    fun start() {
        val backend = startBackend()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // get() returns the activity after setup has taken it through creation, start and resume.
        val main = start(MainActivity::class.java, launch).get()
        val plugin = main.bridge.getPlugin("RoomOffline")
        println("${main.title}: ${launch.component!!.shortClassName} started from the launcher")
        println("First screen: the web app in a WebView at ${shadowOf(main.bridge.webView).lastLoadedUrl}")
        println("Native plugin loaded: ${plugin.id} (${plugin.instance.javaClass.simpleName})")
        println("Backend (stubs/backend.py): $backend")
    }
}
