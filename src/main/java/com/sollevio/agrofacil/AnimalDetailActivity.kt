/*
 * Shows one livestock record from the local Room database, found by the id passed in the launching
 * intent, and lets the user edit it, share it and keep a photo gallery for it. onResume reloads
 * both the record and its gallery on one background executor, then posts every view update back to
 * the UI thread; if no record matches, the screen closes. Adding a photo runs as a chain: a type
 * is picked in a dialog, stored photos are counted against a limit, camera permission is checked,
 * and then a capture intent writes into a file from createImageFile. onActivityResult stores the
 * photo row and queues an offline sync record. currentPhotoPath and selectedPhotoType carry the
 * state across the camera round trip and are kept in the saved instance state.
 */
package com.sollevio.agrofacil

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

class AnimalDetailActivity : AppCompatActivity() {

    private lateinit var db: AppDatabase
    /**
     * With a single thread, database tasks run in the order they are submitted, so a photo insert
     * finishes before any gallery reload queued after it.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Stays 0 when the intent has no "animal_id" extra; unless a record has id 0,
     * loadAnimalDetails then finds nothing and the screen finishes.
     */
    private var animalId: Int = 0
    /**
     * Written from the executor thread once the record is found; it stays null until the first
     * load completes, which the share button checks for.
     */
    private var currentAnimal: OfflineLivestock? = null

    // Vistas
    private lateinit var tvDetailName: TextView
    private lateinit var tvDetailSpecies: TextView
    private lateinit var tvDetailBreed: TextView
    private lateinit var tvDetailWeight: TextView
    private lateinit var tvDetailGender: TextView
    private lateinit var tvDetailAge: TextView
    private lateinit var tvDetailQuantity: TextView
    private lateinit var tvDetailEarringNumber: TextView
    private lateinit var tvDetailHealthStatus: TextView
    private lateinit var tvDetailVaccinated: TextView
    private lateinit var tvDetailPrice: TextView
    private lateinit var tvDetailNegotiable: TextView
    private lateinit var tvDetailDescription: TextView
    private lateinit var vHeaderStatus: View
    private lateinit var cardAnimalPhoto: MaterialCardView
    private lateinit var ivAnimalDetailImage: ImageView
    private lateinit var btnShareAnimal: MaterialButton

    // Galería de fotos del animal
    private lateinit var rvAnimalGallery: RecyclerView
    private lateinit var btnAddGalleryPhoto: MaterialButton
    private lateinit var galleryAdapter: GalleryAdapter
    /**
     * Absolute path of the file the camera is told to write to; createImageFile sets it before the
     * capture starts, and onActivityResult reads it back.
     */
    private var currentPhotoPath: String? = null
    /**
     * One of "frontal", "lateral", "arete" or "otro", chosen in the dialog before capture and
     * stored with the photo when the result arrives.
     */
    private var selectedPhotoType: String = "otro"

    companion object {
        /**
         * The permission callback and the activity result tell their requests apart by these
         * codes.
         */
        private const val REQUEST_CAMERA_PERMISSION = 101
        private const val REQUEST_TAKE_GALLERY_PHOTO = 103
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before setContentView so that the inflated layout uses it.
        setTheme(R.style.AppTheme_Material)
        setContentView(R.layout.activity_animal_detail)

        db = AppDatabase.getInstance(this)
        // The camera app may outlive this screen: the photo's file and type come back with it.
        currentPhotoPath = savedInstanceState?.getString("currentPhotoPath")
        // On a first launch the bundle is null, so the default "otro" stays.
        selectedPhotoType = savedInstanceState?.getString("selectedPhotoType") ?: selectedPhotoType

        // Toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        // Vincular vistas
        tvDetailName = findViewById(R.id.tvDetailName)
        tvDetailSpecies = findViewById(R.id.tvDetailSpecies)
        tvDetailBreed = findViewById(R.id.tvDetailBreed)
        tvDetailWeight = findViewById(R.id.tvDetailWeight)
        tvDetailGender = findViewById(R.id.tvDetailGender)
        tvDetailAge = findViewById(R.id.tvDetailAge)
        tvDetailQuantity = findViewById(R.id.tvDetailQuantity)
        tvDetailEarringNumber = findViewById(R.id.tvDetailEarringNumber)
        tvDetailHealthStatus = findViewById(R.id.tvDetailHealthStatus)
        tvDetailVaccinated = findViewById(R.id.tvDetailVaccinated)
        tvDetailPrice = findViewById(R.id.tvDetailPrice)
        tvDetailNegotiable = findViewById(R.id.tvDetailNegotiable)
        tvDetailDescription = findViewById(R.id.tvDetailDescription)
        vHeaderStatus = findViewById(R.id.vHeaderStatus)
        cardAnimalPhoto = findViewById(R.id.cardAnimalPhoto)
        ivAnimalDetailImage = findViewById(R.id.ivAnimalDetailImage)
        btnShareAnimal = findViewById(R.id.btnShareAnimal)

        // Obtener ID de la entidad
        animalId = intent.getIntExtra("animal_id", 0)

        // Inicializar galería
        rvAnimalGallery = findViewById(R.id.rvAnimalGallery)
        btnAddGalleryPhoto = findViewById(R.id.btnAddGalleryPhoto)
        rvAnimalGallery.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // The gallery starts empty and is filled by loadGalleryPhotos from onResume; tapping a
        // photo opens it in an external viewer.
        galleryAdapter = GalleryAdapter(emptyList()) { photo ->
            // Ver foto a pantalla completa
            val intent = Intent(Intent.ACTION_VIEW)
            // The private file is exposed through a FileProvider content URI with a read grant,
            // and the authority must match the app's declared provider.
            val uri = FileProvider.getUriForFile(this, applicationContext.packageName + ".fileprovider", File(photo.imagePath))
            intent.setDataAndType(uri, "image/jpeg")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(intent)
        }
        rvAnimalGallery.adapter = galleryAdapter

        // Botones de control
        findViewById<MaterialButton>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<MaterialButton>(R.id.btnEdit).setOnClickListener {
            // Navegar al formulario pasando el ID del animal a editar
            val intent = Intent(this, LivestockFormActivity::class.java)
            intent.putExtra("animal_id", animalId)
            startActivity(intent)
        }

        // Configurar compartir
        btnShareAnimal.setOnClickListener {
            // currentAnimal is null until the first background load has finished, so an early tap
            // only shows the toast.
            currentAnimal?.let { shareAnimalDetails(it) } ?: Toast.makeText(this, "Datos de animal no disponibles", Toast.LENGTH_SHORT).show()
        }

        // Configurar botón de adición de foto de galería
        btnAddGalleryPhoto.setOnClickListener {
            val options = arrayOf("Foto Frontal (Perfil)", "Foto Lateral (Perfil)", "Foto Arete / ID (Perfil)", "Foto de Seguimiento (Veterinario)")
            AlertDialog.Builder(this)
                .setTitle("Seleccionar Tipo de Foto")
                .setItems(options) { _, which ->
                    val chosenType = when (which) {
                        0 -> "frontal"
                        1 -> "lateral"
                        2 -> "arete"
                        else -> "otro"
                    }
                    checkLimitAndTakePhoto(chosenType)
                }
                .setNegativeButton("Cancelar", null)
                .show()
        }
    }

    /**
     * Reloading here rather than in onCreate refreshes the data after returning from the edit form
     * or the camera.
     */
    override fun onResume() {
        super.onResume()
        loadAnimalDetails()
        loadGalleryPhotos()
    }

    /**
     * Reads every livestock row and picks the one with a matching id in memory; all view writes
     * are wrapped in runOnUiThread because this runs on the executor.
     */
    private fun loadAnimalDetails() {
        executor.execute {
            val list = db.offlineDao().getAllLivestock()
            val animal = list.find { it.id == animalId }

            if (animal != null) {
                currentAnimal = animal
                runOnUiThread {
                    tvDetailName.text = animal.name
                    tvDetailSpecies.text = "Especie: ${animal.species}"
                    tvDetailBreed.text = "Raza: ${animal.breed ?: "No especificada"}"
                    tvDetailWeight.text = "${animal.weightKg} Kg"
                    // A null gender is displayed as "Hembra".
                    tvDetailGender.text = animal.gender ?: "Hembra"
                    
                    // Formatear edad
                    val ageStr = when {
                        animal.ageYears > 0 && animal.ageMonths > 0 -> "${animal.ageYears} años, ${animal.ageMonths} meses"
                        animal.ageYears > 0 -> "${animal.ageYears} años"
                        animal.ageMonths > 0 -> "${animal.ageMonths} meses"
                        else -> "No especificada"
                    }
                    tvDetailAge.text = ageStr
                    
                    tvDetailQuantity.text = animal.quantity.toString()
                    tvDetailEarringNumber.text = animal.earringNumber ?: "N/D"

                    // Formatear estado de salud con coloreo dinámico
                    val hStatus = animal.healthStatus ?: "Saludable"
                    tvDetailHealthStatus.text = hStatus
                    // Matching is on lowercase text, so "Enfermo" turns red and "Tratamiento"
                    // orange; null or any other value gets the healthy green even though the badge
                    // shows the stored text.
                    when (animal.healthStatus?.lowercase()) {
                        "enfermo" -> {
                            vHeaderStatus.setBackgroundColor(getColor(R.color.statusSick))
                            tvDetailHealthStatus.setBackgroundResource(R.drawable.bg_badge_red)
                            tvDetailHealthStatus.setTextColor(getColor(R.color.statusSick))
                        }
                        "en tratamiento", "tratamiento" -> {
                            vHeaderStatus.setBackgroundColor(getColor(R.color.statusWarning))
                            tvDetailHealthStatus.setBackgroundResource(R.drawable.bg_badge_orange)
                            tvDetailHealthStatus.setTextColor(getColor(R.color.statusWarning))
                        }
                        else -> {
                            vHeaderStatus.setBackgroundColor(getColor(R.color.statusHealthy))
                            tvDetailHealthStatus.setBackgroundResource(R.drawable.bg_badge_green)
                            tvDetailHealthStatus.setTextColor(getColor(R.color.statusHealthy))
                        }
                    }

                    // Estado de vacunación
                    if (animal.vaccinated == 1) {
                        tvDetailVaccinated.text = "Vacunación Completa"
                        tvDetailVaccinated.setTextColor(getColor(R.color.statusHealthy))
                    } else {
                        tvDetailVaccinated.text = "Esquema Incompleto / Pendiente"
                        tvDetailVaccinated.setTextColor(getColor(R.color.colorTextSecondary))
                    }

                    // Condiciones de venta
                    tvDetailPrice.text = "$${animal.price}"
                    tvDetailNegotiable.text = if (animal.negotiable == 1) "Sí" else "No"
                    tvDetailDescription.text = if (!animal.description.isNullOrEmpty()) animal.description else "Sin descripción"

                    // Foto del animal
                    if (!animal.image.isNullOrEmpty()) {
                        val imgFile = File(animal.image)
                        if (imgFile.exists()) {
                            val bitmap = BitmapFactory.decodeFile(imgFile.absolutePath)
                            ivAnimalDetailImage.setImageBitmap(bitmap)
                            cardAnimalPhoto.visibility = View.VISIBLE
                        } else {
                            cardAnimalPhoto.visibility = View.GONE
                        }
                    } else {
                        cardAnimalPhoto.visibility = View.GONE
                    }
                }
            } else {
                runOnUiThread { finish() }
            }
        }
    }

    private fun loadGalleryPhotos() {
        // A photo saved after the screen is gone has no gallery left to refresh.
        if (isDestroyed) return
        executor.execute {
            // Rows come straight from the DAO for this animal, and the adapter is replaced with
            // the full list each time.
            val photos = db.offlineDao().getPhotosForLivestock(animalId)
            runOnUiThread {
                galleryAdapter.updateData(photos)
            }
        }
    }

    private fun checkLimitAndTakePhoto(type: String) {
        // The type is recorded before the limit check, so it changes even when the capture is then
        // refused.
        selectedPhotoType = type
        executor.execute {
            val photos = db.offlineDao().getPhotosForLivestock(animalId)
            // The three profile types share one combined limit of 3. For example, with frontal,
            // lateral and arete stored the count is 3 and any profile request stops, while "otro"
            // photos are limited to 5 on their own.
            val profilePhotosCount = photos.count { it.photoType in listOf("frontal", "lateral", "arete") }
            val vetPhotosCount = photos.count { it.photoType == "otro" }

            runOnUiThread {
                // The counts reflect the stored rows at the time of this check, not at the time of
                // the later insert.
                if (type in listOf("frontal", "lateral", "arete")) {
                    if (profilePhotosCount >= 3) {
                        Toast.makeText(this@AnimalDetailActivity, "Límite de 3 fotos de perfil alcanzado", Toast.LENGTH_SHORT).show()
                        return@runOnUiThread
                    }
                } else {
                    if (vetPhotosCount >= 5) {
                        Toast.makeText(this@AnimalDetailActivity, "Límite de 5 fotos de veterinario alcanzado", Toast.LENGTH_SHORT).show()
                        return@runOnUiThread
                    }
                }
                checkCameraPermissionAndTakePhoto()
            }
        }
    }

    private fun checkCameraPermissionAndTakePhoto() {
        // When permission is missing, the request's answer comes to onRequestPermissionsResult,
        // which continues the same chain.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
        } else {
            dispatchTakePictureIntent()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty result array, as when the request is interrupted, is treated as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dispatchTakePictureIntent()
            } else {
                Toast.makeText(this, "Permiso de cámara denegado", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * If createImageFile throws, only the file-error toast shows and no camera is started; the
     * outer catch covers URI creation and launch failures such as having no camera app.
     */
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        try {
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                ex.printStackTrace()
                Toast.makeText(this, "Error al crear archivo de imagen", Toast.LENGTH_SHORT).show()
            }
            if (photoFile != null) {
                val photoURI = FileProvider.getUriForFile(
                    this,
                    applicationContext.packageName + ".fileprovider",
                    photoFile
                )
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                // The camera writes the full image to the given URI, so the result intent's data
                // is not used later.
                startActivityForResult(takePictureIntent, REQUEST_TAKE_GALLERY_PHOTO)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "No se pudo iniciar la cámara", Toast.LENGTH_SHORT).show()
        }
    }

    private fun createImageFile(): File {
        // Locale.US keeps the timestamp in ASCII digits on any device; createTempFile adds a
        // random suffix, so two captures in the same second still get different names.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // getExternalFilesDir returns null when external storage is unavailable, in which case the
        // internal files directory is used.
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: filesDir
        val image = File.createTempFile("GALLERY_${timeStamp}_", ".jpg", storageDir)
        // Each new capture replaces the previously recorded path.
        currentPhotoPath = image.absolutePath
        return image
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Both values survive a process kill while the camera app is in front, and onCreate
        // restores them.
        outState.putString("currentPhotoPath", currentPhotoPath)
        outState.putString("selectedPhotoType", selectedPhotoType)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful results of the gallery capture are handled; a null path means no file
        // was created, so nothing is saved.
        if (requestCode == REQUEST_TAKE_GALLERY_PHOTO && resultCode == RESULT_OK) {
            currentPhotoPath?.let { path ->
                executor.execute {
                    // Guardar en Room
                    val photo = OfflineLivestockPhoto().apply {
                        livestockId = animalId
                        photoType = selectedPhotoType
                        imagePath = path
                        createdAt = System.currentTimeMillis()
                    }
                    db.offlineDao().insertLivestockPhoto(photo)

                    // Encolar para sincronización
                    val prefs = getSharedPreferences("agrofacil_prefs", MODE_PRIVATE)
                    // A user id of 0 is queued when no active user is stored.
                    val userId = prefs.getInt("active_user_id", 0)
                    // The sync payload carries the local file path and type, not the image bytes.
                    val json = JSONObject().apply {
                        put("livestock_id", animalId)
                        put("photo_type", selectedPhotoType)
                        put("image_path", path)
                    }
                    db.offlineDao().insertOfflineRecord(
                        OfflineRecord().apply {
                            this.userId = userId
                            entityType = "livestock_photo"
                            jsonData = json.toString()
                            createdAt = System.currentTimeMillis()
                        }
                    )

                    // The reload is queued behind this task on the single executor, so it sees the
                    // row just inserted.
                    runOnUiThread {
                        Toast.makeText(this@AnimalDetailActivity, "Foto de seguimiento guardada localmente", Toast.LENGTH_SHORT).show()
                        loadGalleryPhotos()
                    }
                }
            }
        }
    }

    /**
     * Builds a text summary with asterisk-wrapped labels; breed and description lines are left out
     * when empty, and age uses the same rules as the detail view.
     */
    private fun shareAnimalDetails(animal: OfflineLivestock) {
        val builder = StringBuilder()
        builder.append("🐄 *Ficha Técnica Ganadera - AgroFácil* 🐄\n\n")
        builder.append("📍 *Nombre / Arete:* ${animal.name}\n")
        builder.append("🧬 *Especie:* ${animal.species}\n")
        if (!animal.breed.isNullOrEmpty()) {
            builder.append("🧪 *Raza:* ${animal.breed}\n")
        }
        builder.append("⚖️ *Peso:* ${animal.weightKg} Kg\n")
        builder.append("🧬 *Sexo:* ${animal.gender}\n")
        
        val ageStr = when {
            animal.ageYears > 0 && animal.ageMonths > 0 -> "${animal.ageYears} años, ${animal.ageMonths} meses"
            animal.ageYears > 0 -> "${animal.ageYears} años"
            animal.ageMonths > 0 -> "${animal.ageMonths} meses"
            else -> "No especificada"
        }
        builder.append("🎂 *Edad:* $ageStr\n")
        
        val hStatus = animal.healthStatus ?: "Saludable"
        builder.append("🏥 *Salud:* $hStatus\n")
        builder.append("💉 *Vacunación:* ${if (animal.vaccinated == 1) "Completa" else "Esquema Pendiente"}\n")
        
        // With a price of 0 or less, both the price line and the negotiable line are omitted.
        if (animal.price > 0) {
            builder.append("💰 *Precio:* $${animal.price}\n")
            builder.append("🔄 *Negociable:* ${if (animal.negotiable == 1) "Sí" else "No"}\n")
        }
        if (!animal.description.isNullOrEmpty()) {
            builder.append("\n📝 *Descripción:* ${animal.description}\n")
        }

        val shareText = builder.toString()

        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, shareText)

        // Adjuntar foto si existe
        if (!animal.image.isNullOrEmpty()) {
            val imageFile = File(animal.image)
            if (imageFile.exists()) {
                try {
                    val fileUri = FileProvider.getUriForFile(
                        this,
                        applicationContext.packageName + ".fileprovider",
                        imageFile
                    )
                    intent.type = "image/jpeg"
                    intent.putExtra(Intent.EXTRA_STREAM, fileUri)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // The chooser lets the user pick any app that accepts the intent's type.
        startActivity(Intent.createChooser(intent, "Compartir Ficha del Animal"))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Queued work still runs; the thread ends after it.
        executor.shutdown()
    }
}
