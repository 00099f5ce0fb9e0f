/*
 * A form screen that creates or edits one farm input entry (name, quantity, unit and an optional
 * purpose) and stores it offline. A positive id in the intent selects edit mode, and the stored
 * entry is then loaded into the fields on a background thread. On save, the fields are checked
 * first. The same single background thread then writes the local row and a queued farm_input JSON
 * record for later upload, and after that the screen closes. The name and unit fields offer
 * suggestions from fixed lists but accept any text.
 */
package com.sollevio.agrofacil

import android.content.Context
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import java.util.concurrent.Executors
import org.json.JSONObject

class InputFormActivity : AppCompatActivity() {

    private lateinit var db: AppDatabase
    /**
     * Zero means a new entry, and only a positive id from the intent turns on edit mode.
     */
    private var inputId: Int = 0
    private var isEditMode: Boolean = false
    private lateinit var actvInputName: AutoCompleteTextView
    private lateinit var tietInputQuantity: TextInputEditText
    private lateinit var actvInputUnit: AutoCompleteTextView
    private lateinit var tietInputPurpose: TextInputEditText
    /**
     * Load and save both run on this one thread. A save tapped while the edit load is still
     * running waits for it, so existingInput is already set when the save reads it.
     */
    private val executor = Executors.newSingleThreadExecutor()

    private val commonInputs = arrayOf("Gasolina", "Diésel", "Alimento balanceado", "Urea / Fertilizante", "Herbicida / Agroquímico", "Vacunas / Inyecciones")
    private val commonUnits = arrayOf("Litros", "Galones", "Kg", "Sacos", "Unidades")

    /**
     * Holds the loaded entry in edit mode. Saving changes this same object rather than making a
     * new one, so its id, server id and creation time stay as loaded.
     */
    private var existingInput: OfflineInput? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.AppTheme_Material)
        setContentView(R.layout.activity_input_form)

        db = AppDatabase.getInstance(this)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        actvInputName = findViewById(R.id.actvInputName)
        tietInputQuantity = findViewById(R.id.tietInputQuantity)
        actvInputUnit = findViewById(R.id.actvInputUnit)
        tietInputPurpose = findViewById(R.id.tietInputPurpose)

        actvInputName.setAdapter(ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, commonInputs))
        actvInputUnit.setAdapter(ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, commonUnits))

        inputId = intent.getIntExtra("input_id", 0)
        if (inputId > 0) {
            isEditMode = true
            toolbar.title = "Editar Insumo"
            loadInputData()
        } else {
            toolbar.title = "Registrar Insumo"
        }

        findViewById<MaterialButton>(R.id.btnSaveInput).setOnClickListener {
            saveInput()
        }

        findViewById<MaterialButton>(R.id.btnCancelInput).setOnClickListener {
            finish()
        }
    }

    /**
     * Reads every stored input and keeps the one whose id matches. If none matches, the fields
     * stay empty and existingInput stays null. The fields are filled on the main thread, and
     * passing false to setText keeps the dropdown from opening over the loaded text.
     */
    private fun loadInputData() {
        executor.execute {
            existingInput = db.offlineDao().getAllInputs().find { it.id == inputId }
            val input = existingInput
            if (input != null) {
                runOnUiThread {
                    actvInputName.setText(input.itemName, false)
                    tietInputQuantity.setText(input.quantity.toString())
                    actvInputUnit.setText(input.unit, false)
                    tietInputPurpose.setText(input.purpose ?: "")
                }
            }
        }
    }

    private fun saveInput() {
        val itemName = actvInputName.text.toString().trim()
        val quantityStr = tietInputQuantity.text.toString().trim()
        val unit = actvInputUnit.text.toString().trim()
        val purpose = tietInputPurpose.text.toString().trim()

        // Checks stop at the first failing field, and only that field is marked. The quantity must
        // parse as a number of zero or more: "2.5" and "0" pass, while "-1", "abc" and "2,5" are
        // marked invalid.
        if (itemName.isEmpty()) {
            actvInputName.error = "Nombre de insumo es requerido"
            return
        }
        if (quantityStr.isEmpty()) {
            tietInputQuantity.error = "Cantidad es requerida"
            return
        }
        val quantity = quantityStr.toDoubleOrNull()
        if (quantity == null || quantity < 0) {
            tietInputQuantity.error = "Cantidad inválida"
            return
        }
        if (unit.isEmpty()) {
            actvInputUnit.error = "Unidad es requerida"
            return
        }

        val prefs = getSharedPreferences("agrofacil_prefs", Context.MODE_PRIVATE)
        // When no active user is saved, the entry is stored under user id 0.
        val activeUserId = prefs.getInt("active_user_id", 0)

        // One tap saves once: a second tap before the screen closes would queue a second entry.
        findViewById<MaterialButton>(R.id.btnSaveInput).isEnabled = false
        executor.execute {
            // Edit mode reuses the loaded object. Otherwise a fresh object is made, and only that
            // fresh object gets a creation time just below.
            val input = existingInput ?: OfflineInput()
            input.userId = activeUserId
            input.itemName = itemName
            input.quantity = quantity
            input.unit = unit
            input.purpose = if (purpose.isEmpty()) null else purpose

            if (!isEditMode) {
                input.createdAt = System.currentTimeMillis()
            }

            db.offlineDao().insertInput(input)

            val jsonObj = JSONObject()
            // The server id is sent only when editing an entry that already has one. New entries
            // are sent without it.
            if (isEditMode && input.serverId > 0) {
                jsonObj.put("server_id", input.serverId)
            }
            jsonObj.put("item_name", itemName)
            jsonObj.put("quantity", quantity)
            jsonObj.put("unit", unit)
            // An empty purpose is sent as JSON null, matching the null stored in the local row.
            jsonObj.put("purpose", if (purpose.isEmpty()) JSONObject.NULL else purpose)

            // Every save also queues a farm_input record alongside the local row. An entry not yet
            // on the server has one queued record, made with the entry's own creation time: an edit
            // replaces it, so the server gets the entry once.
            val queued = if (!isEditMode || input.serverId > 0) null
                else db.offlineDao().getOfflineRecord("farm_input", input.createdAt)
            val record = (queued ?: OfflineRecord()).apply {
                userId = activeUserId
                entityType = "farm_input"
                jsonData = jsonObj.toString()
                // Example: a new entry saved at time T gets a record stamped T. Editing it before
                // upload finds that record by T and overwrites its JSON, keeping T. Editing an
                // entry with server id 7 instead queues a new record stamped with the current time
                // and carrying server_id 7.
                createdAt = if (isEditMode && queued == null) System.currentTimeMillis() else input.createdAt
            }
            db.offlineDao().insertOfflineRecord(record)

            // The toast and finish run on the main thread only after both writes have returned.
            runOnUiThread {
                Toast.makeText(this, "Insumo guardado localmente", Toast.LENGTH_SHORT).show()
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
