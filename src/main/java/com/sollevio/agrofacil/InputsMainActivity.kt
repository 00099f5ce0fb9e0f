package com.sollevio.agrofacil

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Lists the active user's farm inputs (insumos) with the fuel totals shown on the dashboard.
 */
class InputsMainActivity : AppCompatActivity() {

    private lateinit var db: AppDatabase
    /**
     * One worker thread runs the database reads in the order submitted, so an older reload never
     * finishes after a newer one.
     */
    private val executor = Executors.newSingleThreadExecutor()

    private lateinit var llInputsContainer: LinearLayout
    private lateinit var tvTotalGasolina: TextView
    private lateinit var tvTotalDiesel: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.AppTheme_Material)
        setContentView(R.layout.activity_inputs_main)

        db = AppDatabase.getInstance(this)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        llInputsContainer = findViewById(R.id.llInputsContainer)
        tvTotalGasolina = findViewById(R.id.tvTotalGasolina)
        tvTotalDiesel = findViewById(R.id.tvTotalDiesel)

        findViewById<FloatingActionButton>(R.id.fabAddInput).setOnClickListener {
            startActivity(Intent(this, InputFormActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every return so inputs saved in InputFormActivity appear.
        loadInputs()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Queued work still runs; the thread ends after it.
        executor.shutdown()
    }

    private fun loadInputs() {
        val sp = getSharedPreferences("agrofacil_prefs", MODE_PRIVATE)
        // Only a positive user id filters by owner; otherwise every local input is listed, as the
        // dashboard counts them.
        val userId = sp.getInt("active_user_id", 0)

        executor.execute {
            val inputs = if (userId > 0) {
                db.offlineDao().getInputsByUserId(userId)
            } else {
                db.offlineDao().getAllInputs()
            }

            // Same rule as the dashboard: gasoline is checked first, and names matching neither
            // fuel are left out of the totals.
            var gasolineSum = 0.0
            var dieselSum = 0.0
            for (inp in inputs) {
                when (fuelType(inp)) {
                    FUEL_GASOLINE -> gasolineSum += inp.quantity
                    FUEL_DIESEL -> dieselSum += inp.quantity
                }
            }

            runOnUiThread {
                tvTotalGasolina.text = String.format(Locale.US, "%.1f L", gasolineSum)
                tvTotalDiesel.text = String.format(Locale.US, "%.1f L", dieselSum)

                // Cleared first because every resume reloads, and rows would otherwise pile up.
                llInputsContainer.removeAllViews()
                if (inputs.isEmpty()) {
                    val noDataView = TextView(this).apply {
                        text = "No tienes insumos registrados."
                        textSize = 16f
                        textAlignment = View.TEXT_ALIGNMENT_CENTER
                        setPadding(32, 64, 32, 32)
                        setTextColor(getColor(R.color.colorTextSecondary))
                    }
                    llInputsContainer.addView(noDataView)
                    return@runOnUiThread
                }

                for (inp in inputs) {
                    val row = layoutInflater.inflate(R.layout.item_input_row, llInputsContainer, false)
                    val tvEmoji: TextView = row.findViewById(R.id.tvInputEmoji)
                    val tvName: TextView = row.findViewById(R.id.tvInputName)
                    val tvQuantity: TextView = row.findViewById(R.id.tvInputQuantity)
                    val tvPurpose: TextView = row.findViewById(R.id.tvInputPurpose)

                    tvEmoji.text = if (fuelType(inp) != FUEL_NONE) "⛽" else "📦"
                    tvName.text = inp.itemName
                    tvQuantity.text = "${inp.quantity} ${inp.unit ?: ""}".trim()
                    tvPurpose.text = inp.purpose?.takeIf { it.isNotBlank() } ?: "Sin propósito"

                    // Open Edit Form
                    row.setOnClickListener {
                        val intent = Intent(this, InputFormActivity::class.java)
                        intent.putExtra("input_id", inp.id)
                        startActivity(intent)
                    }

                    llInputsContainer.addView(row)
                }
            }
        }
    }

    /**
     * Classifies an input by its name, case-insensitively and by substring, e.g. "Gasolina Extra"
     * is gasoline and "DIESEL" is diesel.
     */
    private fun fuelType(inp: OfflineInput): Int {
        val lowerName = (inp.itemName ?: "").lowercase()
        return if (lowerName.contains("gasolina") || lowerName.contains("gasoline")) {
            FUEL_GASOLINE
        } else if (lowerName.contains("diesel") || lowerName.contains("diésel")) {
            FUEL_DIESEL
        } else {
            FUEL_NONE
        }
    }

    companion object {
        private const val FUEL_NONE = 0
        private const val FUEL_GASOLINE = 1
        private const val FUEL_DIESEL = 2
    }
}
