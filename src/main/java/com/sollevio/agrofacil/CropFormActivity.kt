/*
 * Lets a user create or edit a crop lot offline. onCreate binds the form and fills the dropdowns,
 * and when a positive crop_id extra arrives it loads that crop into the fields. All database work
 * runs in order on one background thread, so the property list queued first is ready when an
 * edited crop is matched to its property, and saveCrop's task sees the crop that loadCropData
 * found. A photo is captured by the camera app into a file made by createImageFile; its path waits
 * in pendingPhotoPath until onActivityResult confirms it, and both paths survive recreation
 * through the saved state. Saving validates the required fields, writes the crop row, queues a
 * JSON record for later sync and closes the screen.
 */
package com.sollevio.agrofacil

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageView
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
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class CropFormActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any task is queued on the executor, so every background task can
     * use it.
     */
    private lateinit var db: AppDatabase
    /**
     * One thread runs the tasks in the order they were submitted: loadProperties, then
     * loadCropData, then any save. That order is what lets later tasks rely on fields set by
     * earlier ones.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private lateinit var tietCropName: TextInputEditText
    private lateinit var actvCropType: AutoCompleteTextView
    private lateinit var tietVariety: TextInputEditText
    private lateinit var tietArea: TextInputEditText
    private lateinit var actvSoil: AutoCompleteTextView
    private lateinit var tietPlantedDate: TextInputEditText
    private lateinit var tietHarvestDate: TextInputEditText
    private lateinit var actvGrowthStatus: AutoCompleteTextView
    private lateinit var actvCropHealth: AutoCompleteTextView
    private lateinit var tietCropPrice: TextInputEditText
    private lateinit var tietCropUnit: TextInputEditText
    private lateinit var switchForSale: SwitchMaterial
    private lateinit var switchBarter: SwitchMaterial
    private lateinit var tietCropDescription: TextInputEditText
    private lateinit var ivPhotoPreview: ImageView
    private lateinit var btnTakePhoto: MaterialButton
    private lateinit var btnSaveCrop: MaterialButton

    /**
     * Path of the photo the crop will keep. It comes from saved state, from the loaded crop or
     * from a confirmed capture. saveCrop stores it as crop.image and also sends it as the "image"
     * JSON value.
     */
    private var currentPhotoPath: String? = null
    /** The file the camera writes to; it becomes currentPhotoPath only when a capture succeeds. */
    private var pendingPhotoPath: String? = null
    /**
     * Taken from the "crop_id" extra. Zero or a negative number means a new crop is being
     * registered.
     */
    private var cropId: Int = 0
    /**
     * Set in onCreate after loadProperties is called. It is still set in time for that method's UI
     * callback, which is posted to the main thread and runs only after onCreate returns.
     */
    private var isEditMode: Boolean = false
    
    // Selector de propiedad
    private lateinit var actvProperty: AutoCompleteTextView
    /**
     * Written on the executor thread and read on the main thread by the dropdown callbacks.
     */
    private var propertiesList: List<OfflineProperty> = emptyList()
    /**
     * Chosen by default, by an edited crop's stored ids, or by a click in the dropdown. Text typed
     * into the field without a click leaves it unchanged.
     */
    private var selectedProperty: OfflineProperty? = null

    // Controles de Agricultura/Pastoreo
    private lateinit var cardPastureInfo: View
    private lateinit var switchIsIrrigated: SwitchMaterial
    private lateinit var tietLastIrrigated: TextInputEditText
    private lateinit var tietGrazingAnimals: TextInputEditText

    /**
     * Set by loadCropData on the executor thread and read by saveCrop's task on the same thread.
     * It is null for a new crop, or when no stored crop has the requested id; in that case a save
     * creates a new crop.
     */
    private var existingCrop: OfflineCrop? = null
    /**
     * Captured once when the screen is created and never moved, so every date picker opens on that
     * day, whatever the field already holds.
     */
    private val calendar = Calendar.getInstance()
    /**
     * Used only on the main thread, inside date-picker callbacks, so the single instance is not
     * shared across threads.
     */
    private val dateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    companion object {
        // Request codes that tell the permission callback and the camera result apart from other
        // requests.
        private const val REQUEST_CAMERA_PERMISSION = 101
        private const val REQUEST_TAKE_PHOTO = 102
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.AppTheme_Material)
        setContentView(R.layout.activity_crop_form)

        db = AppDatabase.getInstance(this)
        // The camera app may outlive this screen: both photo paths come back with it.
        currentPhotoPath = savedInstanceState?.getString("currentPhotoPath")
        pendingPhotoPath = savedInstanceState?.getString("pendingPhotoPath")

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        tietCropName = findViewById(R.id.tietCropName)
        actvCropType = findViewById(R.id.actvCropType)
        tietVariety = findViewById(R.id.tietVariety)
        tietArea = findViewById(R.id.tietArea)
        actvSoil = findViewById(R.id.actvSoil)
        tietPlantedDate = findViewById(R.id.tietPlantedDate)
        tietHarvestDate = findViewById(R.id.tietHarvestDate)
        actvGrowthStatus = findViewById(R.id.actvGrowthStatus)
        actvCropHealth = findViewById(R.id.actvCropHealth)
        tietCropPrice = findViewById(R.id.tietCropPrice)
        tietCropUnit = findViewById(R.id.tietCropUnit)
        switchForSale = findViewById(R.id.switchForSale)
        switchBarter = findViewById(R.id.switchBarter)
        tietCropDescription = findViewById(R.id.tietCropDescription)
        ivPhotoPreview = findViewById(R.id.ivPhotoPreview)
        btnTakePhoto = findViewById(R.id.btnTakePhoto)
        btnSaveCrop = findViewById(R.id.btnSaveCrop)
        actvProperty = findViewById(R.id.actvProperty)
        
        // Queued before loadCropData, so the property list is already loaded when an edited crop
        // looks up its property.
        loadProperties()

        cardPastureInfo = findViewById(R.id.cardPastureInfo)
        switchIsIrrigated = findViewById(R.id.switchIsIrrigated)
        tietLastIrrigated = findViewById(R.id.tietLastIrrigated)
        tietGrazingAnimals = findViewById(R.id.tietGrazingAnimals)

        // Configurar dropdowns
        val cropTypes = arrayOf("Maíz", "Papa", "Trigo", "Arroz", "Hortalizas", "Frutales", "Café", "Cacao", "Pasto", "Otro")
        // The dropdowns only suggest values; saveCrop reads the raw text, so a typed value outside
        // these lists is saved as written.
        actvCropType.setAdapter(ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, cropTypes))

        val soilTypes = arrayOf("Arcilloso", "Arenoso", "Limoso", "Franco", "Franco Arcilloso", "Franco Arenoso")
        actvSoil.setAdapter(ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, soilTypes))

        val stages = arrayOf("Siembra", "Crecimiento", "Floración", "Fructificación", "Cosecha", "Barbecho")
        actvGrowthStatus.setAdapter(ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, stages))

        val healthStates = arrayOf("Saludable", "Enfermo", "Plaga", "Deficiencia Nutricional")
        actvCropHealth.setAdapter(ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, healthStates))

        // Listener para saber cuándo el usuario escribe o selecciona "Pasto"
        actvCropType.setOnItemClickListener { _, _, _, _ -> checkIfPastureSelected() }
        // Fires on typing and also on setText calls, including those from loadCropData, so the
        // pasture card tracks every change of the type text.
        actvCropType.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { checkIfPastureSelected() }
        })

        // Configurar seleccionadores de fecha
        setupDatePicker(tietPlantedDate)
        setupDatePicker(tietHarvestDate)
        // The last-irrigation date uses the same picker and format as the planting and harvest
        // dates.
        setupDatePicker(tietLastIrrigated)

        // Permisos y fotografía
        btnTakePhoto.setOnClickListener { checkCameraPermissionAndTakePhoto() }

        // A missing extra defaults to 0, which selects create mode.
        cropId = intent.getIntExtra("crop_id", 0)
        if (cropId > 0) {
            isEditMode = true
            toolbar.title = "Editar Lote"
            // Title and mode are set here, before the property callback runs, so an edit does not
            // get the first property pre-selected.
            loadCropData()
        } else {
            toolbar.title = "Registrar Lote"
        }

        // Validation runs on every tap; only a save that passes validation disables the button.
        btnSaveCrop.setOnClickListener { saveCrop() }
    }

    private fun setupDatePicker(editText: TextInputEditText) {
        editText.setOnClickListener {
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)

            // The listener gets a zero-based month, and formatting fixes the offset: picking month
            // index 2, day 5 writes a date ending in -03-05.
            val dpd = DatePickerDialog(this, { _, selectedYear, selectedMonth, selectedDay ->
                val newCalendar = Calendar.getInstance()
                newCalendar.set(Calendar.YEAR, selectedYear)
                newCalendar.set(Calendar.MONTH, selectedMonth)
                newCalendar.set(Calendar.DAY_OF_MONTH, selectedDay)
                editText.setText(dateFormatter.format(newCalendar.time))
            }, year, month, day)
            dpd.show()
        }
    }

    /**
     * Loads every crop and picks the one whose local id equals cropId; the fields are then filled
     * on the main thread.
     */
    private fun loadCropData() {
        executor.execute {
            val crop = db.offlineDao().getAllCrops().find { it.id == cropId }
            if (crop != null) {
                existingCrop = crop
                runOnUiThread {
                    tietCropName.setText(crop.name)
                    actvCropType.setText(crop.cropType, false)
                    tietVariety.setText(crop.variety)
                    // Numbers are shown with Double's toString, so an area of 3 appears as "3.0"
                    // and a price of 0 as "0.0".
                    tietArea.setText(crop.areaHectares.toString())
                    actvSoil.setText(crop.soilType, false)
                    tietPlantedDate.setText(crop.plantedAt)
                    tietHarvestDate.setText(crop.estimatedHarvestAt)
                    actvGrowthStatus.setText(crop.growthStatus, false)
                    actvCropHealth.setText(crop.healthStatus, false)
                    tietCropPrice.setText(crop.price.toString())
                    // A crop with no unit shows "Kg", and that value is saved back unless the user
                    // changes it.
                    tietCropUnit.setText(crop.unit ?: "Kg")
                    // The flags are stored as 1 for true and 0 for false; any other stored value
                    // shows as off.
                    switchForSale.isChecked = crop.isForSale == 1
                    switchBarter.isChecked = crop.acceptsBarter == 1
                    tietCropDescription.setText(crop.description)
                    
                    // Pre-seleccionar propiedad en edición
                    if (crop.propertyId > 0) {
                        // The local property id is checked first; the server id is tried only when
                        // the crop has no positive local id. If neither matches a loaded property,
                        // the dropdown stays empty and selectedProperty stays null.
                        val prop = propertiesList.find { it.id == crop.propertyId }
                        if (prop != null) {
                            actvProperty.setText(prop.name, false)
                            selectedProperty = prop
                        }
                    } else if (crop.propertyServerId > 0) {
                        val prop = propertiesList.find { it.serverId == crop.propertyServerId }
                        if (prop != null) {
                            actvProperty.setText(prop.name, false)
                            selectedProperty = prop
                        }
                    }
                    
                    // Cargar campos de pasto
                    switchIsIrrigated.isChecked = crop.isIrrigated == 1
                    tietLastIrrigated.setText(crop.lastIrrigatedAt ?: "")
                    tietGrazingAnimals.setText(crop.grazingAnimals ?: "")
                    checkIfPastureSelected()
                    
                    // A photo taken or restored on this screen wins over the stored one.
                    val image = currentPhotoPath ?: crop.image
                    // Null and empty both mean no photo, and the preview stays hidden.
                    if (!image.isNullOrEmpty()) {
                        currentPhotoPath = image
                        val imgFile = File(image)
                        // A recorded path whose file is gone still stays in currentPhotoPath; only
                        // the preview is skipped.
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
     * With the permission already granted the camera opens at once; otherwise it opens from
     * onRequestPermissionsResult.
     */
    private fun checkCameraPermissionAndTakePhoto() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
        } else {
            dispatchTakePictureIntent()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // Only one permission is requested, so the first result decides; an empty result, as
            // when the request is interrupted, counts as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dispatchTakePictureIntent()
            } else {
                Toast.makeText(this, "Permiso de cámara denegado", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The camera app writes into the file passed as EXTRA_OUTPUT, through a content Uri from
     * FileProvider.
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
                // The authority must match a FileProvider the app declares; if it does not,
                // getUriForFile throws and the outer catch shows the toast.
                val photoURI: Uri = FileProvider.getUriForFile(
                    this,
                    applicationContext.packageName + ".fileprovider",
                    it
                )
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                // The result comes back in onActivityResult under REQUEST_TAKE_PHOTO.
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "No se pudo iniciar la cámara", Toast.LENGTH_SHORT).show()
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // The timestamp only makes names readable; createTempFile adds its own random part, so two
        // photos taken in the same second still get different files.
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // getExternalFilesDir may return null when shared storage is unavailable; the photo then
        // goes to internal storage.
        return File.createTempFile(
            "JPEG_${timeStamp}_",
            ".jpg",
            storageDir ?: filesDir
        ).apply {
            // Only a successful capture makes this file the crop's photo; a cancelled one leaves
            // currentPhotoPath as it was.
            pendingPhotoPath = absolutePath
        }
    }

    /**
     * The keys must match those read in onCreate, so a capture that outlives this screen can still
     * be adopted.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("currentPhotoPath", currentPhotoPath)
        outState.putString("pendingPhotoPath", pendingPhotoPath)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // With EXTRA_OUTPUT set the image is written to our file and data may be null, so the path
        // comes from pendingPhotoPath.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            val path = pendingPhotoPath
            // The path becomes current even if the file is missing; only the preview needs the
            // file.
            if (path != null) {
                currentPhotoPath = path
                val imgFile = File(path)
                if (imgFile.exists()) {
                    // The full-size file is decoded straight into the preview.
                    val bitmap = BitmapFactory.decodeFile(imgFile.absolutePath)
                    ivPhotoPreview.setImageBitmap(bitmap)
                    ivPhotoPreview.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Reads every field first, then checks the required ones in order. The first empty one gets an
     * error and the method returns, so only one error shows at a time.
     */
    private fun saveCrop() {
        val name = tietCropName.text.toString().trim()
        val cropType = actvCropType.text.toString().trim()
        val variety = tietVariety.text.toString().trim()
        val areaStr = tietArea.text.toString().trim()
        val soilType = actvSoil.text.toString().trim()
        val plantedAt = tietPlantedDate.text.toString().trim()
        val estimatedHarvestAt = tietHarvestDate.text.toString().trim()
        val growthStatus = actvGrowthStatus.text.toString().trim()
        val healthStatus = actvCropHealth.text.toString().trim()
        val priceStr = tietCropPrice.text.toString().trim()
        val unit = tietCropUnit.text.toString().trim()
        val isForSale = if (switchForSale.isChecked) 1 else 0
        val acceptsBarter = if (switchBarter.isChecked) 1 else 0
        val description = tietCropDescription.text.toString().trim()
        
        // Campos de Pastoreo
        val isIrrigated = if (switchIsIrrigated.isChecked) 1 else 0
        val lastIrrigatedAt = tietLastIrrigated.text.toString().trim()
        val grazingAnimals = tietGrazingAnimals.text.toString().trim()

        // Variety, soil, dates, price, unit and description are optional and are saved as empty
        // strings when blank.
        if (name.isEmpty()) {
            tietCropName.error = "Nombre del lote es requerido"
            return
        }
        if (cropType.isEmpty()) {
            actvCropType.error = "Tipo de cultivo es requerido"
            return
        }
        if (areaStr.isEmpty()) {
            tietArea.error = "Área es requerida"
            return
        }
        if (growthStatus.isEmpty()) {
            actvGrowthStatus.error = "Etapa de crecimiento es requerida"
            return
        }
        if (healthStatus.isEmpty()) {
            actvCropHealth.error = "Estado sanitario es requerido"
            return
        }

        // Non-numeric text becomes 0.0: "2,5" does not parse, so it is saved as an area of 0.0,
        // and an empty price also becomes 0.0.
        val area = areaStr.toDoubleOrNull() ?: 0.0
        val price = priceStr.toDoubleOrNull() ?: 0.0

        // One tap saves once: a second tap before the screen closes would queue a second crop.
        btnSaveCrop.isEnabled = false
        // Runs after any loadCropData task, so existingCrop already reflects the crop being
        // edited.
        executor.execute {
            // Without a stored active user the crop and its record get user id 0.
            val userId = getSharedPreferences("agrofacil_prefs", MODE_PRIVATE)
                .getInt("active_user_id", 0)

            // Selección de propiedad local/servidor
            val propId = selectedProperty?.id ?: 0
            val propServerId = selectedProperty?.serverId ?: 0

            // Reusing the loaded object carries its local id, serverId and createdAt into the
            // write.
            val crop = existingCrop ?: OfflineCrop()
            crop.userId = userId
            crop.name = name
            crop.cropType = cropType
            crop.variety = variety
            crop.areaHectares = area
            crop.soilType = soilType
            crop.plantedAt = plantedAt
            crop.estimatedHarvestAt = estimatedHarvestAt
            crop.growthStatus = growthStatus
            crop.healthStatus = healthStatus
            crop.price = price
            crop.unit = unit
            crop.isForSale = isForSale
            crop.acceptsBarter = acceptsBarter
            crop.description = description
            // The pasture values are saved even when the pasture card is hidden, since they are
            // read whatever the crop type.
            crop.image = currentPhotoPath
            // Only a new crop gets a creation time; an edit keeps its own.
            if (existingCrop == null) crop.createdAt = System.currentTimeMillis()
            
            // Guardar campos de Pasto
            crop.isIrrigated = isIrrigated
            crop.lastIrrigatedAt = if (lastIrrigatedAt.isEmpty()) null else lastIrrigatedAt
            crop.grazingAnimals = if (grazingAnimals.isEmpty()) null else grazingAnimals
            crop.propertyId = propId
            crop.propertyServerId = propServerId
            
            // The record-lookup and JSON steps below use crop.serverId and crop.createdAt as this
            // object holds them.
            db.offlineDao().insertCrop(crop)

            // Field values come from the trimmed form text and match what was written to the crop
            // row.
            val json = JSONObject().apply {
                // An edit of a crop the server already has names it, so the server updates it.
                if (crop.serverId > 0) put("server_id", crop.serverId)
                put("name", name)
                put("crop_type", cropType)
                put("variety", variety)
                put("area_hectares", area)
                put("planting_date", plantedAt)
                put("estimated_harvest_date", estimatedHarvestAt)
                put("growth_status", growthStatus)
                put("health_status", healthStatus)
                put("price", price)
                put("unit", unit)
                put("description", description)
                put("is_for_sale", isForSale)
                put("accepts_barter", acceptsBarter)
                put("soil_type", soilType)
                // This is the device path of the photo, or null when there is none.
                put("image", currentPhotoPath)
                
                // JSON de Pasto para sincronización
                put("is_irrigated", isIrrigated)
                put("last_irrigated_at", if (lastIrrigatedAt.isEmpty()) JSONObject.NULL else lastIrrigatedAt)
                put("grazing_animals", if (grazingAnimals.isEmpty()) JSONObject.NULL else grazingAnimals)
                
                // Si tiene serverId > 0 enviamos el serverId, si no enviamos el ID local si existe, o null
                put("property_id", if (propServerId > 0) propServerId else if (propId > 0) propId else JSONObject.NULL)
            }

            // A crop not yet on the server has one queued record, made with the crop's own
            // creation time: an edit replaces it, so the server gets the crop once. Any other save
            // appends one crop record for later sync.
            val queued = if (existingCrop == null || crop.serverId > 0) null
                else db.offlineDao().getOfflineRecord("crop", crop.createdAt)
            // Three cases: a new crop gets a new record stamped with its fresh createdAt. An edit
            // of an unsynced crop reuses the record found by that createdAt and keeps the stamp.
            // An edit of a synced crop, or of one whose record is gone, gets a new record stamped
            // now.
            val record = (queued ?: OfflineRecord()).apply {
                this.userId = userId
                this.entityType = "crop"
                this.jsonData = json.toString()
                // Keeping crop.createdAt on a record created with the crop is what lets a later
                // edit find that record again.
                this.createdAt = if (existingCrop != null && queued == null) System.currentTimeMillis() else crop.createdAt
            }
            // The reused record keeps its identity, so the write replaces the queued one instead
            // of adding a second.
            db.offlineDao().insertOfflineRecord(record)

            // The toast and finish run on the main thread after both writes have been issued.
            runOnUiThread {
                Toast.makeText(this, "Lote guardado localmente", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    /**
     * Loads the active user's properties, or every property when no user id is stored, and binds
     * their names to the dropdown.
     */
    private fun loadProperties() {
        executor.execute {
            val userId = getSharedPreferences("agrofacil_prefs", MODE_PRIVATE).getInt("active_user_id", 0)
            // The list is built in full before it is assigned, so the main thread never sees a
            // half-filled list.
            propertiesList = if (userId > 0) db.offlineDao().getPropertiesByUserId(userId) else db.offlineDao().getAllProperties()
            
            val propNames = propertiesList.map { it.name }.toTypedArray()
            runOnUiThread {
                val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, propNames)
                actvProperty.setAdapter(adapter)
                // A new crop starts with the first property selected; an edit leaves the choice to
                // loadCropData.
                if (propertiesList.isNotEmpty() && !isEditMode) {
                    actvProperty.setText(propertiesList[0].name, false)
                    selectedProperty = propertiesList[0]
                }
            }
        }

        // The clicked position counts in the adapter's filtered names, so the name it shows picks
        // the property.
        actvProperty.setOnItemClickListener { _, _, position, _ ->
            val name = actvProperty.adapter.getItem(position)
            // If two properties share a name, find returns the first of them in list order.
            selectedProperty = propertiesList.find { it.name == name }
        }
    }

    /**
     * Tasks already queued, such as a save in progress, still finish after the screen is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Queued work still runs; the thread ends after it.
        executor.shutdown()
    }

    /**
     * The match ignores case and surrounding spaces, so " pasto " shows the card; any other text
     * hides it.
     */
    private fun checkIfPastureSelected() {
        val type = actvCropType.text.toString().trim()
        if (type.equals("Pasto", ignoreCase = true)) {
            cardPastureInfo.visibility = View.VISIBLE
        } else {
            cardPastureInfo.visibility = View.GONE
        }
    }
}
