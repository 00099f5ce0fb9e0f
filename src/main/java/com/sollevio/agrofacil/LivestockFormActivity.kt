/*
 * Drives a form that creates or edits one livestock animal entirely offline, saving it as a local
 * OfflineLivestock row and queuing an OfflineRecord whose JSON copy waits for later sync. All
 * database work goes through one single-thread executor, so tasks run in the order they are
 * submitted. Properties and pastures are therefore loaded before an edited animal is matched
 * against them. Photo capture runs from the permission check through file creation and the camera
 * intent to onActivityResult, which promotes the pending path to the current one. Both photo paths
 * pass through the saved instance state so a recreated screen keeps them.
 */
package com.sollevio.agrofacil

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Edit or create mode is decided once in onCreate from the animal_id extra, and the screen ends
 * with finish() after a save or on toolbar navigation.
 */
class LivestockFormActivity : AppCompatActivity() {

    private lateinit var tietName: TextInputEditText
    private lateinit var tietEarringNumber: TextInputEditText
    private lateinit var actvSpecies: AutoCompleteTextView
    private lateinit var tietBreed: TextInputEditText
    private lateinit var rgGender: RadioGroup
    private lateinit var tietAgeYears: TextInputEditText
    private lateinit var tietAgeMonths: TextInputEditText
    private lateinit var tietWeight: TextInputEditText
    private lateinit var actvHealth: AutoCompleteTextView
    private lateinit var switchVaccinated: SwitchMaterial
    private lateinit var tietPrice: TextInputEditText
    private lateinit var switchNegotiable: SwitchMaterial
    private lateinit var tietDescription: TextInputEditText
    private lateinit var ivPhotoPreview: ImageView
    private lateinit var btnTakePhoto: MaterialButton
    private lateinit var btnSave: MaterialButton
    private lateinit var actvProperty: AutoCompleteTextView
    private lateinit var actvPasture: AutoCompleteTextView

    private lateinit var db: AppDatabase
    /**
     * Runs every DAO call and list rebuild one after another off the UI thread, which gives the
     * load order this screen depends on; it is shut down in onDestroy.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * The path that save writes into the animal's image and the JSON. It comes from saved state,
     * the edited animal or a successful capture.
     */
    private var currentPhotoPath: String? = null
    /** The file the camera writes to; it becomes currentPhotoPath only when a capture succeeds. */
    private var pendingPhotoPath: String? = null
    private var propertiesList: List<OfflineProperty> = emptyList()
    private var pasturesList: List<OfflinePasture> = emptyList()
    /**
     * Rebuilt each time a property is chosen; pasture dropdown clicks look names up here, not in
     * pasturesList.
     */
    private var filteredPasturesList: List<OfflinePasture> = emptyList()
    
    /**
     * Null selections are saved as id 0 and as a JSON null reference.
     */
    private var selectedProperty: OfflineProperty? = null
    private var selectedPasture: OfflinePasture? = null

    /**
     * Stays 0 when the intent carries no animal_id, which means create mode.
     */
    private var animalId: Int = 0
    /**
     * Stops the first property and first pasture from being picked by default, so an edited animal
     * keeps its own.
     */
    private var isEditMode: Boolean = false
    /**
     * When set, save changes this same object instead of a new one, so its id and serverId carry
     * into insertLivestock and the JSON.
     */
    private var existingAnimal: OfflineLivestock? = null

    companion object {
        /**
         * Both request codes let the shared callbacks tell the permission reply and the camera
         * result apart from other requests.
         */
        private const val REQUEST_CAMERA_PERMISSION = 101
        private const val REQUEST_TAKE_PHOTO = 102
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is applied before setContentView, so the inflated layout picks it up.
        setTheme(R.style.AppTheme_Material)
        setContentView(R.layout.activity_livestock_form)

        db = AppDatabase.getInstance(this)
        // The camera app may outlive this screen: both photo paths come back with it.
        currentPhotoPath = savedInstanceState?.getString("currentPhotoPath")
        pendingPhotoPath = savedInstanceState?.getString("pendingPhotoPath")

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        // Bind views
        tietName = findViewById(R.id.tietName)
        tietEarringNumber = findViewById(R.id.tietEarringNumber)
        actvSpecies = findViewById(R.id.actvSpecies)
        tietBreed = findViewById(R.id.tietBreed)
        rgGender = findViewById(R.id.rgGender)
        tietAgeYears = findViewById(R.id.tietAgeYears)
        tietAgeMonths = findViewById(R.id.tietAgeMonths)
        tietWeight = findViewById(R.id.tietWeight)
        actvHealth = findViewById(R.id.actvHealth)
        switchVaccinated = findViewById(R.id.switchVaccinated)
        tietPrice = findViewById(R.id.tietPrice)
        switchNegotiable = findViewById(R.id.switchNegotiable)
        tietDescription = findViewById(R.id.tietDescription)
        ivPhotoPreview = findViewById(R.id.ivPhotoPreview)
        btnTakePhoto = findViewById(R.id.btnTakePhoto)
        btnSave = findViewById(R.id.btnSave)
        actvProperty = findViewById(R.id.actvProperty)
        actvPasture = findViewById(R.id.actvPasture)

        // Submitted before loadAnimalData, so on the single-thread executor the property and
        // pasture lists are already filled when an edited animal is matched to them.
        loadPropertiesAndPastures()

        // Set up Species dropdown
        val speciesList = arrayOf("Bovino", "Porcino", "Ovino", "Caprino", "Equino", "Otro")
        val speciesAdapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, speciesList)
        actvSpecies.setAdapter(speciesAdapter)

        // Set up Health Status dropdown
        val healthList = arrayOf("Saludable", "Enfermo", "En Tratamiento")
        val healthAdapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, healthList)
        actvHealth.setAdapter(healthAdapter)

        // Camera capture listener
        btnTakePhoto.setOnClickListener {
            checkCameraPermissionAndTakePhoto()
        }

        // A missing or non-positive id leaves the form blank for a new animal.
        animalId = intent.getIntExtra("animal_id", 0)
        if (animalId > 0) {
            isEditMode = true
            toolbar.title = "Editar Animal"
            loadAnimalData()
        } else {
            toolbar.title = "Registrar Animal"
        }

        // Save listener
        btnSave.setOnClickListener {
            saveAnimal()
        }
    }

    /**
     * Reads every livestock row and picks the one whose id matches. If none matches, the form
     * stays empty and existingAnimal stays null, so a save inserts a new animal.
     */
    private fun loadAnimalData() {
        executor.execute {
            val allLivestock = db.offlineDao().getAllLivestock()
            val animal = allLivestock.firstOrNull { it.id == animalId }
            if (animal != null) {
                existingAnimal = animal
                runOnUiThread {
                    tietName.setText(animal.name)
                    tietEarringNumber.setText(animal.earringNumber)
                    actvSpecies.setText(animal.species, false)
                    tietBreed.setText(animal.breed)
                    
                    // The match ignores case, and a null or any other gender checks Hembra.
                    if (animal.gender?.lowercase() == "macho") {
                        findViewById<RadioButton>(R.id.rbMacho).isChecked = true
                    } else {
                        findViewById<RadioButton>(R.id.rbHembra).isChecked = true
                    }

                    // Numbers are shown through toString, so a weight of 350 appears as "350.0"
                    // and saves back unchanged.
                    tietAgeYears.setText(animal.ageYears.toString())
                    tietAgeMonths.setText(animal.ageMonths.toString())
                    tietWeight.setText(animal.weightKg.toString())
                    actvHealth.setText(animal.healthStatus, false)
                    // Flags are stored as the ints 1 and 0 and mapped to the switches.
                    switchVaccinated.isChecked = (animal.vaccinated == 1)
                    tietPrice.setText(animal.price.toString())
                    switchNegotiable.isChecked = (animal.negotiable == 1)
                    tietDescription.setText(animal.description)

                    // Set property and pasture
                    if (animal.propertyId > 0) {
                        val prop = propertiesList.firstOrNull { it.id == animal.propertyId }
                        if (prop != null) {
                            actvProperty.setText(prop.name, false)
                            selectedProperty = prop
                            filterPasturesForProperty(prop.id)
                        }
                    } else if (animal.propertyServerId > 0) {
                        val prop = propertiesList.firstOrNull { it.serverId == animal.propertyServerId }
                        if (prop != null) {
                            actvProperty.setText(prop.name, false)
                            selectedProperty = prop
                            filterPasturesForProperty(prop.id)
                        }
                    }

                    // Searches the full pasturesList rather than the filtered one, which is filled
                    // later by a separate executor task.
                    if (animal.pastureId > 0) {
                        val past = pasturesList.firstOrNull { it.id == animal.pastureId }
                        if (past != null) {
                            actvPasture.setText(past.name, false)
                            selectedPasture = past
                        }
                    } else if (animal.pastureServerId > 0) {
                        val past = pasturesList.firstOrNull { it.serverId == animal.pastureServerId }
                        if (past != null) {
                            actvPasture.setText(past.name, false)
                            selectedPasture = past
                        }
                    }

                    // Load Photo Path; a photo taken or restored on this screen wins.
                    val image = currentPhotoPath ?: animal.image
                    // An empty string counts as no photo. A path whose file is gone is still kept
                    // and saved back, and only the preview stays hidden.
                    if (!image.isNullOrEmpty()) {
                        currentPhotoPath = image
                        val imgFile = File(image)
                        if (imgFile.exists()) {
                            val bitmap = BitmapFactory.decodeFile(imgFile.absolutePath)
                            ivPhotoPreview.setImageBitmap(bitmap)
                            ivPhotoPreview.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
    }

    /**
     * Without the camera permission the flow continues in onRequestPermissionsResult; with it, the
     * camera opens at once.
     */
    private fun checkCameraPermissionAndTakePhoto() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
        } else {
            dispatchTakePictureIntent()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty result array, which a cancelled request returns, counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dispatchTakePictureIntent()
            } else {
                Toast.makeText(this, "Permiso de cámara denegado", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The inner catch handles only failures to create the file, showing its own message and
     * skipping the intent. The outer catch covers whatever else goes wrong while building the URI
     * or starting the camera.
     */
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        try {
            val photoFile: File? = try {
                createImageFile()
            } catch (ex: IOException) {
                ex.printStackTrace()
                Toast.makeText(this, "Error al crear archivo de imagen", Toast.LENGTH_SHORT).show()
                null
            }
            photoFile?.also {
                // The camera app gets a content URI instead of a raw path, and the authority must
                // match a FileProvider registered under the package name plus ".fileprovider".
                val photoURI: Uri = FileProvider.getUriForFile(
                    this,
                    "${applicationContext.packageName}.fileprovider",
                    it
                )
                // With EXTRA_OUTPUT the camera writes the full image into the file, so
                // onActivityResult reads the file and ignores the returned intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "No se pudo iniciar la cámara", Toast.LENGTH_SHORT).show()
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Locale.US keeps the timestamp digits ASCII on any device. createTempFile adds random
        // characters between prefix and suffix, so two photos taken in the same second still get
        // different files.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // getExternalFilesDir returns null when shared storage is unavailable, and the app's
        // internal files directory is then used instead.
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: filesDir
        return File.createTempFile(
            "JPEG_${timeStamp}_",
            ".jpg",
            storageDir
        ).apply {
            // The path is recorded before the camera starts, because onActivityResult has no other
            // way to find the file. Only a successful capture makes it the animal's photo.
            pendingPhotoPath = absolutePath
        }
    }

    /**
     * Both paths are kept: the pending one for a capture still in progress, the current one for
     * the photo already chosen.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("currentPhotoPath", currentPhotoPath)
        outState.putString("pendingPhotoPath", pendingPhotoPath)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed capture leaves currentPhotoPath unchanged, so the earlier photo
        // stays.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            pendingPhotoPath?.let { path ->
                currentPhotoPath = path
                val imgFile = File(path)
                if (imgFile.exists()) {
                    val bitmap = BitmapFactory.decodeFile(imgFile.absolutePath)
                    ivPhotoPreview.setImageBitmap(bitmap)
                    ivPhotoPreview.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Field values are read on the UI thread, and only the database writes move to the executor.
     */
    private fun saveAnimal() {
        val name = tietName.text.toString().trim()
        val earringNumber = tietEarringNumber.text.toString().trim()
        val species = actvSpecies.text.toString().trim()
        val breed = tietBreed.text.toString().trim()
        // With neither radio button checked, the animal is saved as Hembra.
        val gender = if (rgGender.checkedRadioButtonId == R.id.rbMacho) "Macho" else "Hembra"
        val ageYearsStr = tietAgeYears.text.toString().trim()
        val ageMonthsStr = tietAgeMonths.text.toString().trim()
        val weightStr = tietWeight.text.toString().trim()
        val healthStatus = actvHealth.text.toString().trim()
        val isVaccinated = if (switchVaccinated.isChecked) 1 else 0
        val priceStr = tietPrice.text.toString().trim()
        val isNegotiable = if (switchNegotiable.isChecked) 1 else 0
        val description = tietDescription.text.toString().trim()

        // Validation
        if (name.isEmpty()) {
            tietName.error = "El nombre es requerido"
            return
        }
        if (earringNumber.isEmpty()) {
            tietEarringNumber.error = "El número de arete / identificación es requerido"
            return
        }
        if (species.isEmpty()) {
            actvSpecies.error = "Especie es requerida"
            return
        }
        if (healthStatus.isEmpty()) {
            actvHealth.error = "Estado de salud es requerido"
            return
        }

        // Blank or unparsable numbers become 0. For example, "2.5" years gives 0 because
        // toIntOrNull rejects decimals, and "350,5" kg gives 0.0 because the comma does not parse.
        val ageYears = ageYearsStr.toIntOrNull() ?: 0
        val ageMonths = ageMonthsStr.toIntOrNull() ?: 0
        val weight = weightStr.toDoubleOrNull() ?: 0.0
        val price = priceStr.toDoubleOrNull() ?: 0.0

        // One tap saves once: a second tap before the screen closes would queue a second animal.
        btnSave.isEnabled = false
        executor.execute {
            val prefs = getSharedPreferences("agrofacil_prefs", MODE_PRIVATE)
            // With no active user stored, the animal and its queue record get userId 0.
            val userId = prefs.getInt("active_user_id", 0)
            
            // Both the local and the server id are saved, each 0 when nothing is selected or the
            // item has none.
            val propId = selectedProperty?.id ?: 0
            val propServerId = selectedProperty?.serverId ?: 0
            val pastId = selectedPasture?.id ?: 0
            val pastServerId = selectedPasture?.serverId ?: 0

            // 1. Save locally
            val animal = existingAnimal ?: OfflineLivestock()
            animal.userId = userId
            animal.name = name
            animal.earringNumber = earringNumber
            animal.species = species
            animal.breed = breed
            animal.gender = gender
            animal.ageYears = ageYears
            animal.ageMonths = ageMonths
            animal.weightKg = weight
            animal.healthStatus = healthStatus
            animal.vaccinated = isVaccinated
            animal.price = price
            animal.negotiable = isNegotiable
            animal.description = description
            animal.image = currentPhotoPath
            // Each saved animal is a single head.
            animal.quantity = 1
            animal.propertyId = propId
            animal.propertyServerId = propServerId
            animal.pastureId = pastId
            animal.pastureServerId = pastServerId

            // The local row is written before the queue record is built, so the JSON can read a
            // serverId already on the animal.
            db.offlineDao().insertLivestock(animal)

            // 2. Queue offline record
            val json = JSONObject().apply {
                // An edit of an animal the server already has names it, so the server updates it.
                if (animal.serverId > 0) put("server_id", animal.serverId)
                put("name", name)
                put("earring_number", earringNumber)
                put("species", species)
                put("breed", breed)
                put("gender", gender)
                put("age_years", ageYears)
                put("age_months", ageMonths)
                put("weight_kg", weight)
                put("health_status", healthStatus)
                put("vaccinated", isVaccinated)
                put("price", price)
                put("negotiable", isNegotiable)
                put("description", description)
                // The value is a path on this device. When no photo was taken, org.json's put with
                // null removes the key, so "image" is absent.
                put("image", currentPhotoPath)
                put("quantity", 1)
                // The server id is preferred, then the local id, then JSON null. For example,
                // serverId 12 gives 12, serverId 0 with id 4 gives 4, and both 0 gives null.
                put("property_id", if (propServerId > 0) propServerId else if (propId > 0) propId else JSONObject.NULL)
                put("pasture_id", if (pastServerId > 0) pastServerId else if (pastId > 0) pastId else JSONObject.NULL)
            }

            // Every save queues a new record, edits included, tagged "livestock" and stamped with
            // the current epoch milliseconds.
            val record = OfflineRecord().apply {
                this.userId = userId
                this.entityType = "livestock"
                this.jsonData = json.toString()
                this.createdAt = System.currentTimeMillis()
            }
            db.offlineDao().insertOfflineRecord(record)

            // finish() closes the screen, so the save button disabled earlier is never turned back
            // on.
            runOnUiThread {
                Toast.makeText(this, "Animal guardado localmente", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    /**
     * Properties are limited to the active user when one is stored and include all users
     * otherwise. All pastures are loaded and narrowed later by filterPasturesForProperty.
     */
    private fun loadPropertiesAndPastures() {
        executor.execute {
            val prefs = getSharedPreferences("agrofacil_prefs", MODE_PRIVATE)
            val userId = prefs.getInt("active_user_id", 0)
            propertiesList = if (userId > 0) {
                db.offlineDao().getPropertiesByUserId(userId)
            } else {
                db.offlineDao().getAllProperties()
            }
            pasturesList = db.offlineDao().getAllPastures()

            // Names are built on the worker thread, and the adapter is created on the UI thread,
            // where views may be touched.
            val propNames = propertiesList.map { it.name }.toTypedArray()
            runOnUiThread {
                val propAdapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, propNames)
                actvProperty.setAdapter(propAdapter)

                // Select first property by default
                if (propertiesList.isNotEmpty() && !isEditMode) {
                    actvProperty.setText(propertiesList[0].name, false)
                    selectedProperty = propertiesList[0]
                    filterPasturesForProperty(propertiesList[0].id)
                }
            }
        }

        // Clicked positions count in the adapters' filtered names, so the name shown picks the item.
        actvProperty.setOnItemClickListener { _, _, position, _ ->
            val name = actvProperty.adapter.getItem(position)
            // The name came from propertiesList, so a match exists; with duplicate names the first
            // property having that name wins.
            val prop = propertiesList.first { it.name == name }
            selectedProperty = prop
            // The old pasture belonged to the previous property and is cleared. In create mode the
            // filter then picks the new property's first pasture.
            actvPasture.setText("", false)
            selectedPasture = null
            filterPasturesForProperty(prop.id)
        }

        actvPasture.setOnItemClickListener { _, _, position, _ ->
            val name = actvPasture.adapter.getItem(position)
            // No match leaves selectedPasture null, which saves as pasture id 0.
            selectedPasture = filteredPasturesList.find { it.name == name }
        }
    }

    /**
     * A pasture belongs to the property when its local property id matches or, when the property
     * has a server id, its server property id matches. For example, property id 3 with serverId 12
     * includes a pasture with propertyId 0 and propertyServerId 12.
     */
    private fun filterPasturesForProperty(propertyId: Int) {
        // A load that finishes after the screen is gone has nothing left to fill.
        if (isDestroyed) return
        // Queued behind any pending load, so propertiesList and pasturesList are filled before
        // filtering.
        executor.execute {
            val prop = propertiesList.firstOrNull { it.id == propertyId }
            val propServerId = prop?.serverId ?: 0

            filteredPasturesList = pasturesList.filter { pasture ->
                pasture.propertyId == propertyId || (propServerId > 0 && pasture.propertyServerId == propServerId)
            }

            val pastureNames = filteredPasturesList.map { it.name }.toTypedArray()
            runOnUiThread {
                val pastureAdapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, pastureNames)
                actvPasture.setAdapter(pastureAdapter)

                // In edit mode only the adapter is replaced, so the pasture text and selection set
                // by loadAnimalData remain.
                if (filteredPasturesList.isNotEmpty() && !isEditMode) {
                    actvPasture.setText(filteredPasturesList[0].name, false)
                    selectedPasture = filteredPasturesList[0]
                }
            }
        }
    }

    /**
     * After shutdown any new execute call is rejected with RejectedExecutionException, which is
     * why filterPasturesForProperty checks isDestroyed before submitting.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Queued work still runs; the thread ends after it.
        executor.shutdown()
    }
}
