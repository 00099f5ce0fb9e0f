/*
 * Shows the farm's crops from the local database as a list, narrowed by a growth-status filter and
 * a text search applied together. onCreate wires the toolbar, adapter, floating button, filter
 * buttons and search box. onResume calls loadData, which reads the crops on a background thread
 * and then hands them to the UI thread. There they replace allCrops and re-run
 * applyFilterAndSearch. Every filter click and keystroke re-runs the same method over allCrops,
 * which refreshes the adapter and switches between the list and the empty layout.
 */
package com.sollevio.agrofacil

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.concurrent.Executors

/**
 * CropsMainActivity (Panel de Cultivos)
 * Muestra el listado local de los cultivos de la finca.
 * Permite filtrar por estado (Crecimiento, Cosecha) y búsqueda textual.
 * Carga los datos desde la base de datos local.
 */
class CropsMainActivity : AppCompatActivity() {

    private lateinit var db: AppDatabase
    private lateinit var rvCrops: RecyclerView
    private lateinit var layoutEmpty: View
    private lateinit var etSearch: EditText
    private lateinit var adapter: CropsAdapter

    /**
     * allCrops holds the last loaded set and is only replaced by loadData. filteredCrops is always
     * rebuilt from allCrops, so filtering never loses data. Both are written only on the UI
     * thread.
     */
    private var allCrops: List<OfflineCrop> = emptyList()
    private var filteredCrops: List<OfflineCrop> = emptyList()

    private var currentSearchQuery: String = ""
    /**
     * Besides null, setupFilters only ever stores "Crecimiento" or "Cosecha" here.
     */
    private var currentFilterStatus: String? = null // null significa "Todos"

    /**
     * A single worker thread runs loads one at a time in submission order, so results from
     * successive onResume calls reach the UI in the same order they were requested.
     */
    private val executor = Executors.newSingleThreadExecutor()

    // Adaptador interno de cultivos
    class CropsAdapter(
        private var items: List<OfflineCrop>,
        private val onItemClick: (OfflineCrop) -> Unit
    ) : RecyclerView.Adapter<CropsAdapter.ViewHolder>() {

        // Looks up each row's views once per inflated layout, so later binds reuse these
        // references instead of searching the view tree again.
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val statusIndicator: View = view.findViewById(R.id.cropStatusIndicator)
            val tvName: TextView = view.findViewById(R.id.tvCropName)
            val tvDetails: TextView = view.findViewById(R.id.tvCropDetails)
            val tvArea: TextView = view.findViewById(R.id.tvCropArea)
            val tvSoil: TextView = view.findViewById(R.id.tvCropSoil)
            val tvGrowthBadge: TextView = view.findViewById(R.id.tvCropGrowthBadge)
            val tvHealthBadge: TextView = view.findViewById(R.id.tvCropHealthBadge)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_crop, parent, false)
            return ViewHolder(view)
        }

        // Rows are recycled, so every branch below sets text, background and colour. Otherwise a
        // row would keep the previous crop's styling.
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]

            holder.tvName.text = item.name
            // A missing variety is shown as "Sin variedad", so the line always has two parts.
            holder.tvDetails.text = "${item.cropType} • ${item.variety ?: "Sin variedad"}"
            holder.tvArea.text = "${item.areaHectares} Ha"
            holder.tvSoil.text = "Suelo: ${item.soilType ?: "N/D"}"

            // 1. Configurar Badge de Crecimiento
            holder.tvGrowthBadge.text = item.growthStatus ?: "Siembra"
            // The badge text shows the stored value as is, but the colour is picked by an exact
            // lowercase match. For example, "Cosecha" becomes green, "Siembra" becomes gray, and
            // "Crecimiento" or any unlisted value becomes orange.
            when (item.growthStatus?.lowercase()) {
                "listo cosecha", "cosecha" -> {
                    holder.tvGrowthBadge.setBackgroundResource(R.drawable.bg_badge_green)
                    holder.tvGrowthBadge.setTextColor(holder.itemView.context.getColor(R.color.statusHealthy))
                }
                "preparación", "siembra" -> {
                    holder.tvGrowthBadge.setBackgroundResource(R.drawable.bg_badge_gray)
                    holder.tvGrowthBadge.setTextColor(holder.itemView.context.getColor(R.color.colorTextSecondary))
                }
                else -> {
                    holder.tvGrowthBadge.setBackgroundResource(R.drawable.bg_badge_orange)
                    holder.tvGrowthBadge.setTextColor(holder.itemView.context.getColor(R.color.statusWarning))
                }
            }

            // 2. Configurar Indicador de Salud Sanitaria
            holder.tvHealthBadge.text = item.healthStatus ?: "Excelente"
            // The health value drives both the side indicator and the badge. Unlisted values fall
            // to the primary/green branch.
            when (item.healthStatus?.lowercase()) {
                "plaga", "enfermo" -> {
                    holder.statusIndicator.setBackgroundColor(holder.itemView.context.getColor(R.color.statusSick))
                    holder.tvHealthBadge.setBackgroundResource(R.drawable.bg_badge_red)
                    holder.tvHealthBadge.setTextColor(holder.itemView.context.getColor(R.color.statusSick))
                }
                "alerta", "deficiencia" -> {
                    holder.statusIndicator.setBackgroundColor(holder.itemView.context.getColor(R.color.statusWarning))
                    holder.tvHealthBadge.setBackgroundResource(R.drawable.bg_badge_orange)
                    holder.tvHealthBadge.setTextColor(holder.itemView.context.getColor(R.color.statusWarning))
                }
                else -> {
                    holder.statusIndicator.setBackgroundColor(holder.itemView.context.getColor(R.color.colorPrimary))
                    holder.tvHealthBadge.setBackgroundResource(R.drawable.bg_badge_green)
                    holder.tvHealthBadge.setTextColor(holder.itemView.context.getColor(R.color.statusHealthy))
                }
            }

            // The listener captures this row's crop, so a tap reports the crop bound at that
            // moment, not a position.
            holder.itemView.setOnClickListener { onItemClick(item) }
        }

        override fun getItemCount(): Int = items.size

        // Replaces the list reference and rebinds every row. No per-item change events are
        // computed.
        fun updateList(newItems: List<OfflineCrop>) {
            items = newItems
            notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme must be set before setContentView so the inflated layout takes its attributes.
        setTheme(R.style.AppTheme_Material)
        setContentView(R.layout.activity_crops_main)

        db = AppDatabase.getInstance(this)

        // Configurar toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        rvCrops = findViewById(R.id.rvCrops)
        layoutEmpty = findViewById(R.id.layoutEmptyCrops)
        etSearch = findViewById(R.id.etSearchCrops)
        val fabAddCrop = findViewById<FloatingActionButton>(R.id.fabAddCrop)

        rvCrops.layoutManager = LinearLayoutManager(this)
        // The adapter starts empty and is only filled once loadData's result reaches the UI
        // thread.
        adapter = CropsAdapter(emptyList()) { crop ->
            val intent = Intent(this, CropDetailActivity::class.java)
            // The detail screen receives the crop id under the key "crop_id".
            intent.putExtra("crop_id", crop.id)
            startActivity(intent)
        }
        rvCrops.adapter = adapter

        // Botón flotante para registrar un nuevo cultivo
        fabAddCrop.setOnClickListener {
            val intent = Intent(this, CropFormActivity::class.java)
            startActivity(intent)
        }

        // These run after the adapter is assigned because their callbacks call
        // applyFilterAndSearch, which uses adapter.
        setupFilters()
        setupSearch()
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume makes crops saved in the form screen appear when the user
        // returns here.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Queued work still runs; the thread ends after it.
        executor.shutdown()
    }

    /**
     * Recupera la lista de cultivos desde la base de datos local,
     * limitada al usuario activo si hay uno.
     */
    private fun loadData() {
        executor.execute {
            // Preferences and the database are both read on the worker thread, off the UI thread.
            val prefs = getSharedPreferences("agrofacil_prefs", Context.MODE_PRIVATE)
            // A missing key yields 0. Any id of 0 or below loads all crops instead of one user's.
            val activeUserId = prefs.getInt("active_user_id", 0)

            val crops = if (activeUserId > 0) {
                db.offlineDao().getCropsByUserId(activeUserId)
            } else {
                db.offlineDao().getAllCrops()
            }

            // Views and the crop lists may only be touched on the main thread, so the result is
            // posted back before filtering.
            runOnUiThread {
                allCrops = crops
                applyFilterAndSearch()
            }
        }
    }

    /**
     * Set up filter button interactions.
     */
    private fun setupFilters() {
        val btnAll = findViewById<MaterialButton>(R.id.btnCropFilterAll)
        val btnCrecimiento = findViewById<MaterialButton>(R.id.btnCropFilterCrecimiento)
        val btnListo = findViewById<MaterialButton>(R.id.btnCropFilterListo)

        val buttons = listOf(btnAll, btnCrecimiento, btnListo)

        // Restyles all three buttons on each call. The chosen one gets primary text and stroke,
        // and the others get secondary text and a divider stroke.
        fun selectButton(selected: MaterialButton) {
            buttons.forEach { btn ->
                if (btn == selected) {
                    btn.setTextColor(resources.getColor(R.color.colorPrimary, theme))
                    btn.setStrokeColorResource(R.color.colorPrimary)
                } else {
                    btn.setTextColor(resources.getColor(R.color.colorTextSecondary, theme))
                    btn.setStrokeColorResource(R.color.colorDivider)
                }
            }
        }

        btnAll.setOnClickListener {
            currentFilterStatus = null
            selectButton(btnAll)
            applyFilterAndSearch()
        }

        btnCrecimiento.setOnClickListener {
            // "Crecimiento" matches only a status equal to it, ignoring case.
            currentFilterStatus = "Crecimiento"
            selectButton(btnCrecimiento)
            applyFilterAndSearch()
        }

        btnListo.setOnClickListener {
            // "Cosecha" also matches any status containing it, such as "Listo cosecha".
            currentFilterStatus = "Cosecha"
            selectButton(btnListo)
            applyFilterAndSearch()
        }
    }

    /**
     * Escucha cambios en el cuadro de texto de búsqueda.
     */
    private fun setupSearch() {
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Trimming makes a query of only spaces count as empty, which disables the text
                // match.
                currentSearchQuery = s?.toString()?.trim() ?: ""
                applyFilterAndSearch()
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Aplica de manera conjunta los criterios de filtro y búsqueda textual.
     */
    private fun applyFilterAndSearch() {
        // Both tests must pass. With filter "Cosecha" and query "maí", a crop named "Maíz" with
        // status "Listo cosecha" is kept. The same crop with status "Crecimiento" is dropped.
        filteredCrops = allCrops.filter { crop ->
            val matchesStatus = if (currentFilterStatus != null) {
                crop.growthStatus.equals(currentFilterStatus, ignoreCase = true) ||
                        (currentFilterStatus == "Cosecha" && crop.growthStatus?.contains("cosecha", ignoreCase = true) == true)
            } else {
                true
            }

            val matchesSearch = if (currentSearchQuery.isEmpty()) {
                true
            } else {
                // A null variety yields null, and comparing with == true turns that into false, so
                // the other fields decide.
                crop.name.contains(currentSearchQuery, ignoreCase = true) ||
                        crop.variety?.contains(currentSearchQuery, ignoreCase = true) == true ||
                        crop.cropType.contains(currentSearchQuery, ignoreCase = true)
            }

            matchesStatus && matchesSearch
        }

        adapter.updateList(filteredCrops)

        // Actualizar visibilidad del estado vacío
        if (filteredCrops.isEmpty()) {
            // The empty layout replaces the list whenever nothing passes, whether because the
            // database is empty or because the filter and search exclude everything.
            layoutEmpty.visibility = View.VISIBLE
            rvCrops.visibility = View.GONE
        } else {
            layoutEmpty.visibility = View.GONE
            rvCrops.visibility = View.VISIBLE
        }
    }
}
