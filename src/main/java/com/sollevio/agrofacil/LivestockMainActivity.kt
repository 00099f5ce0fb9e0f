/*
 * Shows the livestock records from the local database as a searchable list that can be filtered by
 * species, and shares them as a text report with photos. loadData reads the records and the
 * pending sync entries on one background thread. It then stores them on the UI thread and calls
 * applyFilterAndSearch, which builds filteredAnimals from allAnimals and hands that list to the
 * adapter. The inner adapter reads the activity's mode flags, selection set and pending names
 * directly, so every change to them is followed by notifyDataSetChanged. While multi-select mode
 * is on, it changes what the floating button, row clicks and back navigation do.
 */
package com.sollevio.agrofacil

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

import org.json.JSONObject

class LivestockMainActivity : AppCompatActivity() {

    private lateinit var db: AppDatabase
    private lateinit var rvLivestock: RecyclerView
    private lateinit var layoutEmpty: View
    private lateinit var etSearch: EditText
    private lateinit var fabAddAnimal: FloatingActionButton
    private lateinit var btnToggleViewMode: ImageButton
    private lateinit var btnShareMulti: ImageButton
    private lateinit var adapter: LivestockAdapter
    /**
     * A single thread runs the loads in the order they were queued, so a later loadData result
     * always replaces an earlier one rather than racing it.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Written only on the UI thread inside loadData's runOnUiThread block; it is the unfiltered
     * source that every filter or search pass starts from.
     */
    private var allAnimals = listOf<OfflineLivestock>()
    /**
     * What the adapter currently shows; both sharing paths read from this list, not from
     * allAnimals.
     */
    private var filteredAnimals = listOf<OfflineLivestock>()
    /**
     * Rows are matched to pending entries by name, not by id, so every animal that shares a name
     * with a pending record shows the pending icon.
     */
    private var pendingAnimalNames = setOf<String>() // Nombres de animales pendientes de sincronizaciòn

    private var currentFilterSpecies: String? = null // null = Todos
    private var currentSearchQuery: String = ""
    private var isCompactMode = false
    private var isMultiSelectMode = false
    /**
     * Holds record ids, not list positions, so selections survive refiltering;
     * enterMultiSelectMode and exitMultiSelectMode both clear it.
     */
    private val selectedAnimalIds = mutableSetOf<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.AppTheme_Material)
        setContentView(R.layout.activity_livestock_main)

        db = AppDatabase.getInstance(this)
        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // While selecting, the toolbar's up arrow only leaves multi-select mode instead of closing
        // the screen, matching onBackPressed.
        toolbar.setNavigationOnClickListener { 
            if (isMultiSelectMode) {
                exitMultiSelectMode()
            } else {
                finish()
            }
        }

        rvLivestock = findViewById(R.id.rvLivestock)
        layoutEmpty = findViewById(R.id.layoutEmpty)
        etSearch = findViewById(R.id.etSearch)
        fabAddAnimal = findViewById(R.id.fabAddAnimal)
        btnToggleViewMode = findViewById(R.id.btnToggleViewMode)
        btnShareMulti = findViewById(R.id.btnShareMulti)

        rvLivestock.layoutManager = LinearLayoutManager(this)
        // Both callbacks close over the activity, so they read isMultiSelectMode at the moment of
        // the click rather than when the adapter was built.
        adapter = LivestockAdapter(emptyList(), 
            onItemClick = { animal ->
                if (isMultiSelectMode) {
                    toggleAnimalSelection(animal.id)
                } else {
                    val intent = Intent(this, AnimalDetailActivity::class.java)
                    intent.putExtra("animal_id", animal.id)
                    startActivity(intent)
                }
            },
            onItemLongClick = { animal ->
                if (!isMultiSelectMode) {
                    // Entering the mode clears the selection first; the toggle that follows then
                    // leaves the long-pressed animal as the only one selected.
                    enterMultiSelectMode()
                    toggleAnimalSelection(animal.id)
                }
                true
            }
        )
        rvLivestock.adapter = adapter

        // The same button adds a new animal normally and shares the selection in multi-select
        // mode; enter and exit swap its icon to match.
        fabAddAnimal.setOnClickListener {
            if (isMultiSelectMode) {
                shareSelectedAnimals()
            } else {
                val intent = Intent(this, LivestockFormActivity::class.java)
                startActivity(intent)
            }
        }

        btnToggleViewMode.setOnClickListener {
            isCompactMode = !isCompactMode
            if (isCompactMode) {
                btnToggleViewMode.setImageResource(android.R.drawable.ic_menu_view)
                Toast.makeText(this, "Modo lista compacta activado", Toast.LENGTH_SHORT).show()
            } else {
                btnToggleViewMode.setImageResource(android.R.drawable.ic_menu_gallery)
                Toast.makeText(this, "Modo fotos activado", Toast.LENGTH_SHORT).show()
            }
            // The adapter reads isCompactMode while binding, so a full rebind is needed for the
            // thumbnails to hide or show.
            adapter.notifyDataSetChanged()
        }

        btnShareMulti.setOnClickListener {
            val options = arrayOf("Compartir todo el listado actual", "Seleccionar fichas para compartir")
            AlertDialog.Builder(this)
                .setTitle("Compartir Ganado")
                .setItems(options) { _, which ->
                    if (which == 0) {
                        // Option 0 shares exactly what the list shows now, after the species
                        // filter and search text are applied.
                        shareAnimals(filteredAnimals)
                    } else {
                        enterMultiSelectMode()
                    }
                }
                .show()
        }

        setupFilters()
        setupSearch()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to this screen, for example after the form or detail activity
        // closes, so new or edited records appear without a manual refresh.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Queued work still runs; the thread ends after it.
        executor.shutdown()
    }

    /**
     * Back in multi-select mode only clears the selection and leaves the activity open.
     */
    override fun onBackPressed() {
        if (isMultiSelectMode) {
            exitMultiSelectMode()
        } else {
            super.onBackPressed()
        }
    }

    private fun loadData() {
        executor.execute {
            val prefs = getSharedPreferences("agrofacil_prefs", Context.MODE_PRIVATE)
            val activeUserId = prefs.getInt("active_user_id", 0)
            // A stored user id above 0 limits the list to that user's animals; when the key is
            // missing it reads as 0 and every record is loaded.
            val list = if (activeUserId > 0) db.offlineDao().getLivestockByUserId(activeUserId) else db.offlineDao().getAllLivestock()

            // Recuperar fichas ganaderas pendientes por sincronizar para identificarlas
            val offlineRecords = db.offlineDao().getAllOfflineRecords()
            // Only pending records of type livestock count; any whose JSON fails to parse are
            // dropped by mapNotNull instead of stopping the load.
            val pendingSet = offlineRecords
                .filter { it.entityType == "livestock" }
                .mapNotNull { 
                    try {
                        JSONObject(it.jsonData).optString("name")
                    } catch (e: Exception) {
                        null
                    }
                }.toSet()

            // The fields that the adapter reads are assigned on the UI thread, so binding never
            // sees a half-updated list.
            runOnUiThread {
                allAnimals = list
                pendingAnimalNames = pendingSet
                applyFilterAndSearch()
            }
        }
    }

    private fun setupFilters() {
        val btnAll = findViewById<MaterialButton>(R.id.btnFilterAll)
        val btnBovino = findViewById<MaterialButton>(R.id.btnFilterBovino)
        val btnPorcino = findViewById<MaterialButton>(R.id.btnFilterPorcino)
        val btnOvino = findViewById<MaterialButton>(R.id.btnFilterOvino)

        val buttons = listOf(btnAll, btnBovino, btnPorcino, btnOvino)

        // Local helper that gives the tapped button the primary colour for text and stroke and
        // resets the other three to the secondary and divider colours.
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
            // null means no species filter; applyFilterAndSearch treats it as matching every
            // animal.
            currentFilterSpecies = null
            selectButton(btnAll)
            applyFilterAndSearch()
        }

        btnBovino.setOnClickListener {
            currentFilterSpecies = "Bovino"
            selectButton(btnBovino)
            applyFilterAndSearch()
        }

        btnPorcino.setOnClickListener {
            currentFilterSpecies = "Porcino"
            selectButton(btnPorcino)
            applyFilterAndSearch()
        }

        btnOvino.setOnClickListener {
            currentFilterSpecies = "Ovino"
            selectButton(btnOvino)
            applyFilterAndSearch()
        }
    }

    private fun setupSearch() {
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The query is trimmed, so input made only of spaces becomes empty and disables
                // the text match.
                currentSearchQuery = s?.toString()?.trim() ?: ""
                applyFilterAndSearch()
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun applyFilterAndSearch() {
        // A row must pass both tests. For example, with filter Bovino and query 12, an animal with
        // species bovino and earring A-123 is kept, because both comparisons ignore case.
        filteredAnimals = allAnimals.filter { animal ->
            val matchesSpecies = currentFilterSpecies == null || animal.species.equals(currentFilterSpecies, ignoreCase = true)
            val matchesSearch = if (currentSearchQuery.isEmpty()) {
                true
            } else {
                // Name, breed and earring number are checked with contains, so a partial match is
                // enough; a null breed or earring never matches.
                animal.name.contains(currentSearchQuery, ignoreCase = true) ||
                        (animal.breed?.contains(currentSearchQuery, ignoreCase = true) == true) ||
                        (animal.earringNumber?.contains(currentSearchQuery, ignoreCase = true) == true)
            }
            matchesSpecies && matchesSearch
        }

        adapter.updateList(filteredAnimals)

        // With no matches the empty layout replaces the list, both when there are no records and
        // when the filters exclude them all.
        if (filteredAnimals.isEmpty()) {
            layoutEmpty.visibility = View.VISIBLE
            rvLivestock.visibility = View.GONE
        } else {
            layoutEmpty.visibility = View.GONE
            rvLivestock.visibility = View.VISIBLE
        }
    }

    private fun enterMultiSelectMode() {
        isMultiSelectMode = true
        selectedAnimalIds.clear()
        fabAddAnimal.setImageResource(android.R.drawable.ic_menu_share)
        Toast.makeText(this, "Seleccione fichas y presione compartir abajo", Toast.LENGTH_LONG).show()
        // Rebinding makes every row show its checkbox and hides the health colour strip.
        adapter.notifyDataSetChanged()
    }

    private fun exitMultiSelectMode() {
        isMultiSelectMode = false
        selectedAnimalIds.clear()
        fabAddAnimal.setImageResource(android.R.drawable.ic_input_add)
        adapter.notifyDataSetChanged()
    }

    /**
     * Reached both from row clicks and from checkbox clicks; the rebind sets each checkbox from
     * this set, so the set, not the checkbox, decides what is selected.
     */
    private fun toggleAnimalSelection(id: Int) {
        if (selectedAnimalIds.contains(id)) {
            selectedAnimalIds.remove(id)
        } else {
            selectedAnimalIds.add(id)
        }
        adapter.notifyDataSetChanged()
    }

    private fun shareSelectedAnimals() {
        // Selected ids hidden by the current filter are skipped. For example, if ids 3 and 7 are
        // selected and the Bovino filter hides 7, only 3 is shared.
        val animalsToShare = filteredAnimals.filter { selectedAnimalIds.contains(it.id) }
        if (animalsToShare.isEmpty()) {
            Toast.makeText(this, "Seleccione al menos una ficha para compartir", Toast.LENGTH_SHORT).show()
            return
        }
        shareAnimals(animalsToShare)
        // The chooser starts without blocking, so the mode ends and the selection is cleared right
        // after the share sheet opens.
        exitMultiSelectMode()
    }

    private fun shareAnimals(animals: List<OfflineLivestock>) {
        // The full-list share path can pass an empty filtered list, so it is checked here as well
        // as in shareSelectedAnimals.
        if (animals.isEmpty()) {
            Toast.makeText(this, "No hay fichas para compartir", Toast.LENGTH_SHORT).show()
            return
        }

        val textBuilder = StringBuilder()
        textBuilder.append("📋 REPORTE GANADERO — AGROFACIL\n")
        // The timestamp uses the device locale and the time at which the report is built.
        textBuilder.append("Fecha: ${SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date())}\n")
        textBuilder.append("===================================\n\n")

        val imageUris = ArrayList<Uri>()

        animals.forEachIndexed { index, animal ->
            textBuilder.append("${index + 1}. ${animal.name.uppercase()}")
            if (!animal.earringNumber.isNullOrEmpty()) {
                textBuilder.append(" (Arete / ID: ${animal.earringNumber})")
            }
            textBuilder.append("\n")
            textBuilder.append("   • Especie: ${animal.species}\n")
            if (!animal.breed.isNullOrEmpty()) {
                textBuilder.append("   • Raza: ${animal.breed}\n")
            }
            textBuilder.append("   • Género: ${animal.gender}\n")
            textBuilder.append("   • Peso: ${animal.weightKg} Kg\n")
            
            // Picks the wording from which parts are nonzero. For example, 1 year and 6 months
            // gives 1 a, 6 m, 2 years and 0 months gives 2 años, and both 0 gives No especificada.
            val ageDesc = when {
                animal.ageYears > 0 && animal.ageMonths > 0 -> "${animal.ageYears} a, ${animal.ageMonths} m"
                animal.ageYears > 0 -> "${animal.ageYears} años"
                animal.ageMonths > 0 -> "${animal.ageMonths} meses"
                else -> "No especificada"
            }
            textBuilder.append("   • Edad: $ageDesc\n")
            // A null health status is reported as Saludable, the same default the list badge uses.
            textBuilder.append("   • Estado: ${animal.healthStatus ?: "Saludable"}\n")
            // The price line is written only for prices above 0; the first $ is printed literally
            // before the value, and a negotiable flag of 1 adds Negociable.
            if (animal.price > 0) {
                textBuilder.append("   • Precio: $${animal.price} ${if (animal.negotiable == 1) "(Negociable)" else ""}\n")
            }
            if (!animal.description.isNullOrEmpty()) {
                textBuilder.append("   • Notas: ${animal.description}\n")
            }
            textBuilder.append("\n")

            if (!animal.image.isNullOrEmpty()) {
                // image holds a file path; photos whose file no longer exists are left out and the
                // animal's text is still included.
                val file = java.io.File(animal.image)
                if (file.exists()) {
                    try {
                        // getUriForFile throws when the file lies outside the provider's
                        // configured paths; that photo is skipped and the other animals are still
                        // processed.
                        val uri = FileProvider.getUriForFile(
                            this,
                            applicationContext.packageName + ".fileprovider",
                            file
                        )
                        imageUris.add(uri)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        // With at least one photo, the report text goes along with the images in a multi-item
        // send; otherwise a plain text send is used.
        val shareIntent = if (imageUris.isNotEmpty()) {
            Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                type = "image/jpeg"
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris)
                putExtra(Intent.EXTRA_TEXT, textBuilder.toString())
                // Lets the receiving app read the content URIs for the length of the share.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        } else {
            Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, textBuilder.toString())
            }
        }

        startActivity(Intent.createChooser(shareIntent, "Compartir reporte ganadero"))
    }

    // Adaptador RecyclerView para las fichas ganaderas
    inner class LivestockAdapter(
        private var items: List<OfflineLivestock>,
        private val onItemClick: (OfflineLivestock) -> Unit,
        private val onItemLongClick: (OfflineLivestock) -> Boolean
    ) : RecyclerView.Adapter<LivestockAdapter.ViewHolder>() {

        /**
         * Looks up every child view once per holder, so binding does not repeat findViewById for
         * each row.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val cbSelect: CheckBox = view.findViewById(R.id.cbSelect)
            val statusIndicator: View = view.findViewById(R.id.statusIndicator)
            val cardThumbnail: View = view.findViewById(R.id.cardThumbnail)
            val ivThumbnail: ImageView = view.findViewById(R.id.ivAnimalThumbnail)
            val tvName: TextView = view.findViewById(R.id.tvAnimalName)
            val ivSyncStatus: ImageView = view.findViewById(R.id.ivSyncStatus)
            val tvDetails: TextView = view.findViewById(R.id.tvAnimalDetails)
            val tvWeight: TextView = view.findViewById(R.id.tvWeight)
            val tvAge: TextView = view.findViewById(R.id.tvAge)
            val tvVaccinatedBadge: TextView = view.findViewById(R.id.tvVaccinatedBadge)
            val tvHealthBadge: TextView = view.findViewById(R.id.tvHealthBadge)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_animal, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // items is the list most recently passed to updateList, which is always
            // filteredAnimals.
            val item = items[position]

            // Modo selección múltiple
            if (isMultiSelectMode) {
                holder.cbSelect.visibility = View.VISIBLE
                // The checked state comes from selectedAnimalIds on every bind, so a recycled row
                // never keeps another animal's tick.
                holder.cbSelect.isChecked = selectedAnimalIds.contains(item.id)
                holder.statusIndicator.visibility = View.GONE
            } else {
                holder.cbSelect.visibility = View.GONE
                holder.statusIndicator.visibility = View.VISIBLE
            }

            // Visibilidad de la tarjeta fotográfica
            if (isCompactMode) {
                // In compact mode the thumbnail card is hidden and no image is decoded.
                holder.cardThumbnail.visibility = View.GONE
            } else {
                holder.cardThumbnail.visibility = View.VISIBLE
                // Cargar miniatura fotográfica local
                if (!item.image.isNullOrEmpty()) {
                    val imgFile = java.io.File(item.image)
                    if (imgFile.exists()) {
                        // The photo file is decoded whenever its row is bound; missing paths and
                        // missing files both fall back to the gallery icon.
                        val bitmap = BitmapFactory.decodeFile(imgFile.absolutePath)
                        holder.ivThumbnail.setImageBitmap(bitmap)
                    } else {
                        holder.ivThumbnail.setImageResource(android.R.drawable.ic_menu_gallery)
                    }
                } else {
                    holder.ivThumbnail.setImageResource(android.R.drawable.ic_menu_gallery)
                }
            }

            // Asignar textos
            holder.tvName.text = if (!item.earringNumber.isNullOrEmpty()) {
                "${item.name} (#${item.earringNumber})"
            } else {
                item.name
            }

            // Estado de sincronización
            val isPending = pendingAnimalNames.contains(item.name)
            if (isPending) {
                holder.ivSyncStatus.setImageResource(android.R.drawable.presence_away) // Icono Reloj/pendiente
                // Icon and tint are set in both branches because holders are reused, and a row
                // would otherwise keep the previous animal's state.
                holder.ivSyncStatus.setColorFilter(holder.itemView.context.getColor(R.color.colorTextSecondary))
            } else {
                holder.ivSyncStatus.setImageResource(android.R.drawable.presence_online) // Icono de check/sincronizado
                holder.ivSyncStatus.setColorFilter(holder.itemView.context.getColor(R.color.statusHealthy))
            }

            val details = StringBuilder()
            // Species is always shown; breed and gender are added with a bullet separator only
            // when they are not empty.
            details.append(item.species)
            if (!item.breed.isNullOrEmpty()) {
                details.append(" • ").append(item.breed)
            }
            if (!item.gender.isNullOrEmpty()) {
                details.append(" • ").append(item.gender)
            }
            holder.tvDetails.text = details.toString()

            holder.tvWeight.text = "${item.weightKg} Kg"

            // Calcular edad dinamicamente
            val ageText = when {
                item.ageYears > 0 && item.ageMonths > 0 -> "${item.ageYears} a, ${item.ageMonths} m"
                item.ageYears > 0 -> "${item.ageYears} a"
                item.ageMonths > 0 -> "${item.ageMonths} m"
                else -> "Edad N/D"
            }
            holder.tvAge.text = ageText

            // Estilo de estado clínico / Badge
            holder.tvHealthBadge.text = item.healthStatus ?: "Saludable"
            // Case-insensitive match: enfermo is red, en tratamiento or tratamiento is orange, and
            // any other value, including null, is green.
            when (item.healthStatus?.lowercase()) {
                "enfermo" -> {
                    holder.statusIndicator.setBackgroundColor(holder.itemView.context.getColor(R.color.statusSick))
                    holder.tvHealthBadge.setBackgroundResource(R.drawable.bg_badge_red)
                    holder.tvHealthBadge.setTextColor(holder.itemView.context.getColor(R.color.statusSick))
                }
                "en tratamiento", "tratamiento" -> {
                    holder.statusIndicator.setBackgroundColor(holder.itemView.context.getColor(R.color.statusWarning))
                    holder.tvHealthBadge.setBackgroundResource(R.drawable.bg_badge_orange)
                    holder.tvHealthBadge.setTextColor(holder.itemView.context.getColor(R.color.statusWarning))
                }
                else -> {
                    holder.statusIndicator.setBackgroundColor(holder.itemView.context.getColor(R.color.statusHealthy))
                    holder.tvHealthBadge.setBackgroundResource(R.drawable.bg_badge_green)
                    holder.tvHealthBadge.setTextColor(holder.itemView.context.getColor(R.color.statusHealthy))
                }
            }

            // Badge de vacunación
            if (item.vaccinated == 1) {
                holder.tvVaccinatedBadge.visibility = View.VISIBLE
                holder.tvVaccinatedBadge.text = "Vacunado"
                holder.tvVaccinatedBadge.setBackgroundResource(R.drawable.bg_badge_green)
                holder.tvVaccinatedBadge.setTextColor(holder.itemView.context.getColor(R.color.statusHealthy))
            } else {
                holder.tvVaccinatedBadge.visibility = View.VISIBLE
                holder.tvVaccinatedBadge.text = "No vacunado"
                holder.tvVaccinatedBadge.setBackgroundResource(R.drawable.bg_badge_gray)
                holder.tvVaccinatedBadge.setTextColor(holder.itemView.context.getColor(R.color.colorTextSecondary))
            }

            // Eventos clic
            holder.itemView.setOnClickListener { onItemClick(item) }
            // The long-click callback returns true in every case, so a long press never also fires
            // the normal click.
            holder.itemView.setOnLongClickListener { onItemLongClick(item) }
            // The checkbox takes its own clicks, so they are sent to the same callback as row
            // clicks to toggle the selection.
            holder.cbSelect.setOnClickListener { onItemClick(item) }
        }

        override fun getItemCount() = items.size

        /**
         * Swaps in the new list by reference and rebinds every row; no item-level change events
         * are sent.
         */
        fun updateList(newItems: List<OfflineLivestock>) {
            items = newItems
            notifyDataSetChanged()
        }
    }
}
