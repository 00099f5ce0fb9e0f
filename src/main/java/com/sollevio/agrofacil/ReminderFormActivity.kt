/*
 * Creates or edits a locally stored reminder and queues a JSON copy of it as an offline record.
 * onCreate reads the "reminder_id" extra to pick edit mode; in that mode it loads the reminder on
 * the background executor and fills the fields on the UI thread. saveReminder checks the input,
 * maps the chosen label to a type code, and then writes both the reminder and its queued record on
 * that same executor. Because one thread runs every task in the order it was submitted, a save
 * always runs after the earlier load.
 */
package com.sollevio.agrofacil

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import java.util.Calendar
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ReminderFormActivity : AppCompatActivity() {
    private lateinit var db: AppDatabase
    private lateinit var tietReminderTitle: TextInputEditText
    private lateinit var actvReminderType: AutoCompleteTextView
    private lateinit var tietReminderDueDate: TextInputEditText

    /**
     * The single thread makes the save task run after the load task and see the existingReminder
     * value that task assigned.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private var reminderId = 0
    private var isEditMode = false
    /**
     * This is assigned only on the executor thread. It stays null in create mode, or when no
     * stored reminder matches the id, and then the save builds a new OfflineReminder.
     */
    private var existingReminder: OfflineReminder? = null

    /**
     * Labels and codes are paired by index, so the label at index 1, "Agroquímicos", maps to the
     * code "agrochemical_buy". Any reordering must change both arrays together.
     */
    private val typeLabels = arrayOf(
        "Compra alimento",
        "Agroquímicos",
        "Para cultivos",
        "Inyección / Vacunas",
        "General"
    )
    private val typeCodes = arrayOf(
        "feed_buy",
        "agrochemical_buy",
        "crop_task",
        "injection",
        "general"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.AppTheme_Material)
        setContentView(R.layout.activity_reminder_form)
        db = AppDatabase.getInstance(this)

        // Configurar Toolbar
        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        tietReminderTitle = findViewById(R.id.tietReminderTitle)
        actvReminderType = findViewById(R.id.actvReminderType)
        tietReminderDueDate = findViewById(R.id.tietReminderDueDate)

        // Configurar dropdown
        val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, typeLabels)
        actvReminderType.setAdapter(adapter)

        // Date Picker
        tietReminderDueDate.setOnClickListener {
            showDatePickerDialog()
        }

        // Verificar modo edición
        reminderId = intent.getIntExtra("reminder_id", 0)
        if (reminderId > 0) {
            isEditMode = true
            toolbar.title = "Editar Recordatorio"
            loadReminderData()
        } else {
            toolbar.title = "Nuevo Recordatorio"
        }

        findViewById<com.google.android.material.button.MaterialButton>(R.id.btnSaveReminder).setOnClickListener {
            saveReminder()
        }
        findViewById<com.google.android.material.button.MaterialButton>(R.id.btnCancelReminder).setOnClickListener {
            finish()
        }
    }

    private fun showDatePickerDialog() {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)
        // The picker's month runs from zero, so m + 1 is used: month index 2 and day 5 produce
        // "-03-05". The padding keeps each date at yyyy-MM-dd width.
        val dpd = android.app.DatePickerDialog(this, { _, y, m, d ->
            val formattedDate = String.format("%04d-%02d-%02d", y, m + 1, d)
            tietReminderDueDate.setText(formattedDate)
        }, year, month, day)
        dpd.show()
    }

    private fun loadReminderData() {
        executor.execute {
            // Every reminder is fetched and then searched in memory. If none has this id, the
            // fields stay empty and existingReminder stays null.
            val reminder = db.offlineDao().getAllReminders().find { it.id == reminderId }
            if (reminder != null) {
                existingReminder = reminder
                runOnUiThread {
                    tietReminderTitle.setText(reminder.title)
                    tietReminderDueDate.setText(reminder.dueDate)
                    // The stored code is turned back into its label, and an unknown code shows
                    // "General". Passing false keeps the dropdown from filtering on this text.
                    val typeIndex = typeCodes.indexOf(reminder.reminderType)
                    if (typeIndex >= 0) {
                        actvReminderType.setText(typeLabels[typeIndex], false)
                    } else {
                        actvReminderType.setText("General", false)
                    }
                }
            }
        }
    }

    private fun saveReminder() {
        val title = tietReminderTitle.text.toString().trim()
        val typeStr = actvReminderType.text.toString().trim()
        val dueDate = tietReminderDueDate.text.toString().trim()

        if (title.isEmpty()) {
            tietReminderTitle.error = "Título es requerido"
            return
        }
        if (dueDate.isEmpty()) {
            tietReminderDueDate.error = "Fecha es requerida"
            return
        }

        // A label that is not in the list, whether typed freely or left empty, saves as "general".
        val typeIndex = typeLabels.indexOf(typeStr)
        val typeCode = if (typeIndex >= 0) typeCodes[typeIndex] else "general"

        val prefs = getSharedPreferences("agrofacil_prefs", MODE_PRIVATE)
        // The value is 0 when no active user has been stored.
        val userId = prefs.getInt("active_user_id", 0)

        // One tap saves once: a second tap before the screen closes would queue a second reminder.
        findViewById<com.google.android.material.button.MaterialButton>(R.id.btnSaveReminder).isEnabled = false
        executor.execute {
            // In edit mode the loaded object is reused, so its id, serverId and createdAt carry
            // over into the write.
            val reminderObj = existingReminder ?: OfflineReminder()
            reminderObj.userId = userId
            reminderObj.title = title
            reminderObj.reminderType = typeCode
            reminderObj.dueDate = dueDate
            // Only new reminders get a reset completion flag and a fresh creation time. Edits keep
            // the values they already had.
            if (!isEditMode) {
                reminderObj.isCompleted = 0
                reminderObj.createdAt = System.currentTimeMillis()
            }

            db.offlineDao().insertReminder(reminderObj)

            val json = org.json.JSONObject()
            // server_id is sent only for edits of reminders that already have a positive serverId.
            if (isEditMode && reminderObj.serverId > 0) {
                json.put("server_id", reminderObj.serverId)
            }
            json.put("title", title)
            json.put("reminder_type", typeCode)
            json.put("due_date", dueDate)
            json.put("is_completed", reminderObj.isCompleted)

            // A reminder not yet on the server has one queued record, made with its own creation
            // time: an edit replaces it, so the server gets the reminder once.
            val queued = if (!isEditMode || reminderObj.serverId > 0) null
                else db.offlineDao().getOfflineRecord("reminder", reminderObj.createdAt)
            val record = (queued ?: OfflineRecord()).apply {
                this.userId = userId
                this.entityType = "reminder"
                this.jsonData = json.toString()
                // A new reminder's record shares the reminder's createdAt, which is the key the
                // later lookup uses. If an edit finds that record, it keeps the same time. If an
                // edit finds none, the record gets the current time. For example, a reminder
                // created at time T queues a record at T, and a later edit before it syncs
                // rewrites that record, still at T.
                this.createdAt = if (isEditMode && queued == null) System.currentTimeMillis() else reminderObj.createdAt
            }
            db.offlineDao().insertOfflineRecord(record)

            // The toast and finish() must run on the main thread, so they are posted back from the
            // executor.
            runOnUiThread {
                Toast.makeText(this, "Recordatorio guardado localmente", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Queued work still runs; the thread ends after it.
        executor.shutdown()
    }
}
