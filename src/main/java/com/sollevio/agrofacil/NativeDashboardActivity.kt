/*
 * Shows a dashboard of farm data stored on the device for the active user and links to each
 * module's screen. Every database read runs as a task on one background thread, and the results
 * are then written to the views through runOnUiThread. onCreate binds the views and buttons and
 * loads the greeting, and onResume reloads all counts each time the screen comes back. A manual
 * sync enqueues a one-time SyncWorker and reloads the counts when it finishes. The
 * SharedPreferences file "agrofacil_prefs" holds the shared state: "active_user_id", where 0 or a
 * missing key means all rows are counted, and "last_sync_time"; logout removes the user id.
 */
package com.sollevio.agrofacil

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.button.MaterialButton
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class NativeDashboardActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any task is queued, so every background task finds it set.
     */
    private lateinit var db: AppDatabase
    private lateinit var tvWelcome: TextView
    private lateinit var tvTotalAnimals: TextView
    private lateinit var tvTotalCrops: TextView
    private lateinit var tvTotalProducts: TextView
    private lateinit var tvSyncQueueStatus: TextView
    private lateinit var tvLastSyncTime: TextView
    private lateinit var tvPendingTitle: TextView
    private lateinit var layoutPendingItems: LinearLayout
    private lateinit var tvTotalReminders: TextView
    private lateinit var tvTotalInputsSummary: TextView

    /**
     * A single thread runs queued tasks one at a time in the order they were submitted, so the
     * greeting lookup finishes before the first statistics load touches the database.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before setContentView so the inflated layout uses this theme.
        setTheme(R.style.AppTheme_Material)
        setContentView(R.layout.activity_native_dashboard)

        db = AppDatabase.getInstance(this)

        // Setup Toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        tvWelcome = findViewById(R.id.tvWelcome)
        tvTotalAnimals = findViewById(R.id.tvTotalAnimals)
        tvTotalCrops = findViewById(R.id.tvTotalCrops)
        tvTotalProducts = findViewById(R.id.tvTotalProducts)
        tvSyncQueueStatus = findViewById(R.id.tvSyncQueueStatus)
        tvLastSyncTime = findViewById(R.id.tvLastSyncTime)
        tvPendingTitle = findViewById(R.id.tvPendingTitle)
        layoutPendingItems = findViewById(R.id.layoutPendingItems)
        tvTotalReminders = findViewById(R.id.tvTotalReminders)
        tvTotalInputsSummary = findViewById(R.id.tvTotalInputsSummary)

        val btnGoReminders = findViewById<MaterialButton>(R.id.btnGoReminders)
        btnGoReminders.setOnClickListener {
            startActivity(Intent(this, RemindersMainActivity::class.java))
        }

        val btnGoInputs = findViewById<MaterialButton>(R.id.btnGoInputs)
        btnGoInputs.setOnClickListener {
            startActivity(Intent(this, InputsMainActivity::class.java))
        }


        // Display User Name
        val sharedPref = getSharedPreferences("agrofacil_prefs", MODE_PRIVATE)
        // The value is 0 when no user id is stored; the greeting below falls back to the generic
        // text whenever the lookup returns null.
        val userId = sharedPref.getInt("active_user_id", 0)

        executor.execute {
            val user = db.offlineDao().getUserById(userId)
            runOnUiThread {
                if (user != null) {
                    tvWelcome.text = "¡Hola, ${user.fullName}!"
                } else {
                    tvWelcome.text = "¡Hola, Productor!"
                }
            }
        }




        // Click listeners to navigate to each module
        val btnGoLivestock = findViewById<MaterialButton>(R.id.btnGoLivestock)
        btnGoLivestock.setOnClickListener {
            val intent = Intent(this@NativeDashboardActivity, LivestockMainActivity::class.java)
            startActivity(intent)
        }

        val btnGoCrops = findViewById<MaterialButton>(R.id.btnGoCrops)
        btnGoCrops.setOnClickListener {
            val intent = Intent(this@NativeDashboardActivity, CropsMainActivity::class.java)
            startActivity(intent)
        }

        val btnGoProducts = findViewById<MaterialButton>(R.id.btnGoProducts)
        btnGoProducts.setOnClickListener {
            val intent = Intent(this@NativeDashboardActivity, ProductMainActivity::class.java)
            startActivity(intent)
        }

        // Web mode button closes the dashboard to return to the previous screen
        val btnToWeb = findViewById<MaterialButton>(R.id.btnGoWeb)
        btnToWeb.setOnClickListener {
            // Only pops this activity; no state is cleared.
            finish()
        }

        val btnSyncNow = findViewById<MaterialButton>(R.id.btnSyncNow)
        btnSyncNow.setOnClickListener {
            triggerManualSync()
        }

        val btnLogout = findViewById<MaterialButton>(R.id.btnLogout)
        btnLogout.setOnClickListener {
            logoutUser()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate on first display and again on each return from a module screen, so
        // counts include records added there.
        loadLocalStatistics()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Queued work still runs; the thread ends after it.
        executor.shutdown()
    }

    /**
     * Counts each entity for the active user and hands every result to one UI-thread block. For
     * each entity, a positive user id selects that user's rows, and any other value selects all
     * rows. The pending queue and the fuel totals are built in the same pass.
     */
    private fun loadLocalStatistics() {
        val sharedPref = getSharedPreferences("agrofacil_prefs", MODE_PRIVATE)
        val userId = sharedPref.getInt("active_user_id", 0)

        executor.execute {
            // With userId 0, for example when no login was saved, getAllLivestock is used, so
            // every animal on the device is counted.
            val animalsLocal = if (userId > 0) {
                db.offlineDao().getLivestockByUserId(userId)
            } else {
                db.offlineDao().getAllLivestock()
            }.size

            val cropsLocal = if (userId > 0) {
                db.offlineDao().getCropsByUserId(userId)
            } else {
                db.offlineDao().getAllCrops()
            }.size

            val productsLocal = if (userId > 0) {
                db.offlineDao().getProductsByUserId(userId)
            } else {
                db.offlineDao().getAllProducts()
            }.size

            // The upload queue is read without a user filter, so pending records of every user are
            // listed.
            val offlineRecords = db.offlineDao().getAllOfflineRecords()
            val pendingCount = offlineRecords.size
            
            // Stats for Reminders and Inputs
            val remindersActive = if (userId > 0) {
                // Reminders with isCompleted equal to 0 count as pending; any other value is
                // treated as completed.
                db.offlineDao().getRemindersByUserId(userId).count { it.isCompleted == 0 }
            } else {
                db.offlineDao().getAllReminders().count { it.isCompleted == 0 }
            }
            
            val inputsList = if (userId > 0) {
                db.offlineDao().getInputsByUserId(userId)
            } else {
                db.offlineDao().getAllInputs()
            }
            
            var gasolineSum = 0.0
            var dieselSum = 0.0
            // Sums quantities by a substring match on the lower-cased item name; other inputs are
            // ignored. For example, "Gasolina Regular" 5.0 and "Diésel" 2.5 give 5.0 and 2.5.
            // Because of the else-if, a name containing both gasoline and diesel words counts only
            // as gasoline.
            for (inp in inputsList) {
                val lowerName = inp.itemName.lowercase()
                if (lowerName.contains("gasolina") || lowerName.contains("gasoline")) {
                    gasolineSum += inp.quantity
                } else if (lowerName.contains("diesel") || lowerName.contains("diésel")) {
                    dieselSum += inp.quantity
                }
            }

            runOnUiThread {
                tvTotalAnimals.text = "Registrados localmente: $animalsLocal animales"
                tvTotalCrops.text = "Lotes de cultivo activos: $cropsLocal lotes"
                tvTotalProducts.text = "Registrados localmente: $productsLocal productos"
                
                tvTotalReminders.text = "Tienes $remindersActive recordatorio(s) pendiente(s)"
                // Locale.US keeps a dot as the decimal separator, and %.1f rounds to one place, so
                // 12.35 is shown as 12.4.
                tvTotalInputsSummary.text = String.format(Locale.US, "Combustible: %.1f L Gasolina / %.1f L Diésel", gasolineSum, dieselSum)

                if (pendingCount > 0) {
                    tvSyncQueueStatus.text = "Tienes $pendingCount registro(s) pendiente(s) por subir."
                    tvSyncQueueStatus.setTextColor(getColor(R.color.statusWarning))

                    // Show pending items breakdown
                    tvPendingTitle.visibility = View.VISIBLE
                    layoutPendingItems.visibility = View.VISIBLE
                    // Old rows are removed first, because this block runs on every resume and
                    // after each sync and would otherwise append duplicates.
                    layoutPendingItems.removeAllViews()

                    for (item in offlineRecords) {
                        // Here this is the activity, since runOnUiThread takes a plain lambda.
                        val itemView = TextView(this)
                        itemView.textSize = 13f
                        itemView.setTextColor(getColor(R.color.colorTextPrimary))
                        // These padding values are raw pixels, not dp.
                        itemView.setPadding(8, 6, 8, 6)
                        
                        var entityDisplayName = "Registro"
                        // The label is taken from "name", then "nombre", then "Registro". For
                        // example, {"nombre":"Maíz"} gives "Maíz". Malformed JSON is swallowed and
                        // leaves "Registro".
                        try {
                            val dataJson = JSONObject(item.jsonData)
                            entityDisplayName = dataJson.optString("name", dataJson.optString("nombre", "Registro"))
                        } catch (e: Exception) { }
                        
                        // Maps the queue's entity type strings to labels; unrecognised types get
                        // the generic label.
                        val typeLabel = when(item.entityType) {
                            "livestock" -> "🐄 Ganado"
                            "crop" -> "🌾 Cultivo"
                            "harvest" -> "🚜 Cosecha"
                            "product" -> "🛍️ Producto"
                            "reminder" -> "📋 Recordatorio"
                            "farm_input" -> "⛽ Insumo"
                            else -> "📝 Registro"
                        }
                        
                        itemView.text = "• $typeLabel: $entityDisplayName"
                        layoutPendingItems.addView(itemView)
                    }
                } else {
                    tvSyncQueueStatus.text = "Todos tus datos están sincronizados con el servidor."
                    tvSyncQueueStatus.setTextColor(getColor(R.color.statusHealthy))

                    // Hide pending items
                    tvPendingTitle.visibility = View.GONE
                    layoutPendingItems.visibility = View.GONE
                }

                // Shows "Nunca" when no sync time has been stored yet.
                val lastSyncStr = sharedPref.getString("last_sync_time", "Nunca")
                tvLastSyncTime.text = "Última sincronización: $lastSyncStr"
            }
        }
    }

    private fun triggerManualSync() {
        // The request is built without constraints, so this check is the only thing that stops a
        // sync when there is no connection.
        if (!isNetworkAvailable()) {
            Toast.makeText(this, "No hay conexión a internet disponible", Toast.LENGTH_SHORT).show()
            return
        }

        Toast.makeText(this, "Iniciando sincronización...", Toast.LENGTH_SHORT).show()

        val syncRequest = OneTimeWorkRequest.Builder(SyncWorker::class.java).build()
        val wm = WorkManager.getInstance(applicationContext)
        wm.enqueue(syncRequest)

        val liveData = wm.getWorkInfoByIdLiveData(syncRequest.id)
        // The observer is bound to this activity's lifecycle and is called on every state change.
        // Only finished states act, and those include failed and cancelled runs.
        liveData.observe(this) { workInfo ->
            if (workInfo?.state?.isFinished == true) {
                loadLocalStatistics() // Refresh UI so pending queue clears
                // A failed or cancelled run is finished too, but synced nothing.
                val done = workInfo.state == WorkInfo.State.SUCCEEDED
                Toast.makeText(this, if (done) "Sincronización completada" else "No se pudo completar la sincronización", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun logoutUser() {
        val sharedPref = getSharedPreferences("agrofacil_prefs", MODE_PRIVATE)
        // apply writes in the background; reads that follow already see the key removed, and they
        // return the default 0.
        sharedPref.edit().remove("active_user_id").apply()
        val intent = Intent(this, MainActivity::class.java)
        // Clearing the task removes this dashboard from the back stack, so Back cannot return to
        // it after logout.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // MainActivity receives this flag along with the cleared task.
        intent.putExtra("force_logout", true)
        startActivity(intent)
        finish()
    }

    private fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Returns false when there is no active network or its capabilities are unavailable.
        val nw = cm.activeNetwork ?: return false
        val actNw = cm.getNetworkCapabilities(nw) ?: return false
        // Only Wi-Fi, cellular and Ethernet transports count; any other transport alone returns
        // false.
        return actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }
}
