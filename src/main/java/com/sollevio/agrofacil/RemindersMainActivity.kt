/*
 * Shows the active user's reminders as cards, split by a toggle into pending and completed, and
 * lets the user add, edit, complete or delete them. All database reads and writes go through one
 * single-thread executor, so they run in the order they were submitted. Results are drawn on the
 * UI thread. Completing or reopening a reminder also writes its full JSON into the offline queue
 * table for later upload. The list is rebuilt on resume, which covers returns from the form
 * screen, and after each change.
 */
package com.sollevio.agrofacil

import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.concurrent.Executors
import org.json.JSONObject

class RemindersMainActivity : AppCompatActivity() {

    private lateinit var db: AppDatabase
    /**
     * One worker thread runs tasks one at a time in submission order, so a reload queued after a
     * write sees that write.
     */
    private val executor = Executors.newSingleThreadExecutor()

    private lateinit var llRemindersContainer: LinearLayout
    private lateinit var toggleGroupReminders: MaterialButtonToggleGroup

    /**
     * Set only by the toggle listener, and read both by the background filter and by the
     * empty-list text.
     */
    private var currentTabPending = true // false = Completados

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.AppTheme_Material)
        setContentView(R.layout.activity_reminders_main)

        db = AppDatabase.getInstance(this)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        llRemindersContainer = findViewById(R.id.llRemindersContainer)
        toggleGroupReminders = findViewById(R.id.toggleGroupReminders)

        // The listener fires for the button being unchecked as well as the one being checked; only
        // the checked event reloads, so one tab switch gives one reload.
        toggleGroupReminders.addOnButtonCheckedListener { group, checkedId, isChecked ->
            if (isChecked) {
                currentTabPending = (checkedId == R.id.btnTabPending)
                loadReminders()
            }
        }

        findViewById<FloatingActionButton>(R.id.fabAddReminder).setOnClickListener {
            startActivity(Intent(this, ReminderFormActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        loadReminders()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Queued work still runs; the thread ends after it.
        executor.shutdown()
    }

    private fun loadReminders() {
        // A change stored after the screen is gone has no list left to refresh.
        if (isDestroyed) return
        val sp = getSharedPreferences("agrofacil_prefs", MODE_PRIVATE)
        // When no user is stored this yields 0, and the query runs with that id.
        val userId = sp.getInt("active_user_id", 0)

        executor.execute {
            val allReminders = db.offlineDao().getRemindersByUserId(userId)
            // The filter runs on the worker thread and reads currentTabPending when the task runs,
            // so a tab switch made before that point filters by the newer tab.
            val filtered = allReminders.filter {
                if (currentTabPending) {
                    it.isCompleted == 0
                } else {
                    it.isCompleted == 1
                }
            }

            runOnUiThread {
                // Old cards must be cleared first, or each reload would append duplicates below
                // them.
                llRemindersContainer.removeAllViews()
                if (filtered.isEmpty()) {
                    val noDataView = TextView(this).apply {
                        text = if (currentTabPending) "No tienes recordatorios pendientes." else "No tienes recordatorios completados."
                        textSize = 16f
                        textAlignment = android.view.View.TEXT_ALIGNMENT_CENTER
                        setPadding(32, 64, 32, 32)
                        setTextColor(getColor(R.color.colorTextSecondary))
                    }
                    llRemindersContainer.addView(noDataView)
                    return@runOnUiThread
                }

                for (rem in filtered) {
                    // With attachToRoot false the card takes its layout params from the container
                    // but is only added by the addView call below.
                    val card = layoutInflater.inflate(R.layout.item_reminder_row, llRemindersContainer, false) as MaterialCardView
                    val cbReminder: CheckBox = card.findViewById(R.id.cbReminder)
                    val tvTitle: TextView = card.findViewById(R.id.tvReminderTitle)
                    val tvType: TextView = card.findViewById(R.id.tvReminderType)
                    val tvDueDate: TextView = card.findViewById(R.id.tvReminderDueDate)
                    val tvTypeEmoji: TextView = card.findViewById(R.id.tvTypeEmoji)

                    tvTitle.text = rem.title
                    tvDueDate.text = "Fecha: ${rem.dueDate}"
                    // This is set before the change listener is attached, so filling in the row
                    // does not trigger toggleReminderCompletion.
                    cbReminder.isChecked = (rem.isCompleted == 1)

                    // Any type not listed falls back to the General label; for example "injection"
                    // shows 💉 with "Inyección / Vacuna".
                    val typeNameEmoji = when (rem.reminderType) {
                        "feed_buy" -> Pair("🌾", "Compra alimento")
                        "agrochemical_buy" -> Pair("🧪", "Agroquímicos")
                        "injection" -> Pair("💉", "Inyección / Vacuna")
                        "crop_task" -> Pair("🌱", "Para cultivos")
                        else -> Pair("📋", "General")
                    }

                    tvTypeEmoji.text = typeNameEmoji.first
                    tvType.text = typeNameEmoji.second

                    // Checkbox state change
                    cbReminder.setOnCheckedChangeListener { _, isChecked ->
                        toggleReminderCompletion(rem, isChecked)
                    }

                    // Open Edit Form
                    card.setOnClickListener {
                        val intent = Intent(this, ReminderFormActivity::class.java)
                        intent.putExtra("reminder_id", rem.id)
                        startActivity(intent)
                    }

                    // Returning true consumes the long press, so the click listener does not also
                    // open the edit form.
                    card.setOnLongClickListener {
                        showDeleteConfirmationDialog(rem)
                        true
                    }

                    llRemindersContainer.addView(card)
                }
            }
        }
    }

    private fun toggleReminderCompletion(rem: OfflineReminder, isCompleted: Boolean) {
        val nextVal = if (isCompleted) 1 else 0
        // Skips events that restate the stored flag. For example, a reminder with isCompleted 1
        // that is checked again queues nothing.
        if (rem.isCompleted == nextVal) return

        executor.execute {
            // The shared rem object is changed on the worker thread before it is written back
            // through insertReminder.
            rem.isCompleted = nextVal
            db.offlineDao().insertReminder(rem)

            val sp = getSharedPreferences("agrofacil_prefs", MODE_PRIVATE)
            val userId = sp.getInt("active_user_id", 0)

            val jsonObj = JSONObject()
            // server_id is sent only when the reminder already has one; serverId 0 leaves the key
            // out.
            if (rem.serverId > 0) jsonObj.put("server_id", rem.serverId)
            jsonObj.put("title", rem.title)
            jsonObj.put("reminder_type", rem.reminderType)
            jsonObj.put("due_date", rem.dueDate)
            jsonObj.put("is_completed", nextVal)

            // The queued entry holds the whole reminder, not just the completion flag. A reminder
            // not yet on the server has one queued record, made with its own creation time: this
            // change replaces it, so the server gets the reminder once.
            val queued = if (rem.serverId > 0) null
                else db.offlineDao().getOfflineRecord("reminder", rem.createdAt)
            val queueRecord = (queued ?: OfflineRecord()).apply {
                this.userId = userId
                this.entityType = "reminder"
                this.jsonData = jsonObj.toString()
                // A reused record keeps its createdAt, so later lookups by that time still find
                // it; a new record takes the current time.
                this.createdAt = queued?.createdAt ?: System.currentTimeMillis()
            }
            db.offlineDao().insertOfflineRecord(queueRecord)

            runOnUiThread {
                Toast.makeText(this, if (isCompleted) "Recordatorio completado" else "Recordatorio pendiente", Toast.LENGTH_SHORT).show()
                // After the reload the card shows under the other tab, since its flag no longer
                // matches the current filter.
                loadReminders()
            }
        }
    }

    private fun showDeleteConfirmationDialog(rem: OfflineReminder): Boolean {
        AlertDialog.Builder(this)
            .setTitle("Eliminar Recordatorio")
            .setMessage("¿Estás seguro de que deseas eliminar este recordatorio?")
            .setPositiveButton("Eliminar") { _, _ ->
                executor.execute {
                    // Only the local reminder row is removed; no queue record is written for the
                    // deletion.
                    db.offlineDao().deleteReminder(rem.id)
                    runOnUiThread {
                        Toast.makeText(this, "Recordatorio eliminado", Toast.LENGTH_SHORT).show()
                        loadReminders()
                    }
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
        // The long-click listener returns its own true, so this value is not used there.
        return true
    }
}
