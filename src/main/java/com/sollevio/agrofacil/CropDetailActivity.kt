/*
 * Shows one stored crop record, looked up by the id passed in the intent, and lets the user edit
 * or share it. onCreate binds the views and reads the id. onResume reloads the record on a single
 * background thread, caches it in currentCrop and fills the views on the UI thread. The share
 * button builds a text message from that cached record and attaches the crop photo through
 * FileProvider when the file exists. If no record matches the id, the screen closes itself.
 */
package com.sollevio.agrofacil

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class CropDetailActivity : AppCompatActivity() {

    private lateinit var db: AppDatabase
    /**
     * Stays 0 when the intent has no "crop_id" extra; loadCropDetails then searches for id 0 and
     * closes the screen if no crop has that id.
     */
    private var cropId: Int = 0
    /**
     * Set on the executor thread once a load finds the crop and read by the share button on the UI
     * thread; it is null until the first successful load, so an early tap only shows the toast.
     */
    private var currentCrop: OfflineCrop? = null
    /**
     * One worker thread, so loads queued by repeated onResume calls run one at a time, in the
     * order they were queued.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private lateinit var tvDetailCropName: TextView
    private lateinit var tvDetailCropType: TextView
    private lateinit var tvDetailVariety: TextView
    private lateinit var tvDetailArea: TextView
    private lateinit var tvDetailGrowthStatus: TextView
    private lateinit var tvDetailCropHealth: TextView
    private lateinit var tvDetailSoil: TextView
    private lateinit var tvDetailPlantedDate: TextView
    private lateinit var tvDetailHarvestDate: TextView
    private lateinit var tvDetailCropPrice: TextView
    private lateinit var tvDetailForSale: TextView
    private lateinit var tvDetailBarter: TextView
    private lateinit var tvDetailCropDescription: TextView
    private lateinit var vCropHeaderStatus: android.view.View
    private lateinit var cardDetailPasture: android.view.View
    private lateinit var tvDetailIsIrrigated: TextView
    private lateinit var tvDetailLastIrrigated: TextView
    private lateinit var tvDetailGrazingAnimals: TextView
    private lateinit var cardCropPhoto: MaterialCardView
    private lateinit var ivCropDetailImage: ImageView
    private lateinit var btnShareCrop: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.AppTheme_Material)
        setContentView(R.layout.activity_crop_detail)

        db = AppDatabase.getInstance(this)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        tvDetailCropName = findViewById(R.id.tvDetailCropName)
        tvDetailCropType = findViewById(R.id.tvDetailCropType)
        tvDetailVariety = findViewById(R.id.tvDetailVariety)
        tvDetailArea = findViewById(R.id.tvDetailArea)
        tvDetailGrowthStatus = findViewById(R.id.tvDetailGrowthStatus)
        tvDetailCropHealth = findViewById(R.id.tvDetailCropHealth)
        tvDetailSoil = findViewById(R.id.tvDetailSoil)
        tvDetailPlantedDate = findViewById(R.id.tvDetailPlantedDate)
        tvDetailHarvestDate = findViewById(R.id.tvDetailHarvestDate)
        tvDetailCropPrice = findViewById(R.id.tvDetailCropPrice)
        tvDetailForSale = findViewById(R.id.tvDetailForSale)
        tvDetailBarter = findViewById(R.id.tvDetailBarter)
        tvDetailCropDescription = findViewById(R.id.tvDetailCropDescription)
        vCropHeaderStatus = findViewById(R.id.vCropHeaderStatus)

        cardDetailPasture = findViewById(R.id.cardDetailPasture)
        tvDetailIsIrrigated = findViewById(R.id.tvDetailIsIrrigated)
        tvDetailLastIrrigated = findViewById(R.id.tvDetailLastIrrigated)
        tvDetailGrazingAnimals = findViewById(R.id.tvDetailGrazingAnimals)

        cardCropPhoto = findViewById(R.id.cardCropPhoto)
        ivCropDetailImage = findViewById(R.id.ivCropDetailImage)
        btnShareCrop = findViewById(R.id.btnShareCrop)

        // Read before the listeners below run, so the edit button forwards this same id.
        cropId = intent.getIntExtra("crop_id", 0)

        findViewById<MaterialButton>(R.id.btnBackCrop).setOnClickListener {
            finish()
        }

        // Opens the form for this same crop; on return, onResume reloads the record so saved edits
        // appear here.
        findViewById<MaterialButton>(R.id.btnEditCrop).setOnClickListener {
            val intent = Intent(this, CropFormActivity::class.java)
            intent.putExtra("crop_id", cropId)
            startActivity(intent)
        }

        // Works only from the cached record, never the database, so it reflects the last completed
        // load.
        btnShareCrop.setOnClickListener {
            currentCrop?.let { crop ->
                shareCropDetails(crop)
            } ?: Toast.makeText(this, "Datos de cultivo no disponibles", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reloads every time the screen becomes visible, after onCreate and after coming back from the
     * edit form, so the views never keep stale data.
     */
    override fun onResume() {
        super.onResume()
        loadCropDetails()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Queued work still runs; the thread ends after it.
        executor.shutdown()
    }

    private fun loadCropDetails() {
        executor.execute {
            // Fetches every crop and filters in memory; the result is the first crop whose id
            // equals cropId, or null when none does.
            val crop = db.offlineDao().getAllCrops().find { it.id == cropId }
            if (crop != null) {
                currentCrop = crop
                // Views may only be touched on the UI thread, so the background result is handed
                // back here.
                runOnUiThread {
                    tvDetailCropName.text = crop.name
                    tvDetailCropType.text = "Tipo: ${crop.cropType}"
                    tvDetailVariety.text = "Variedad: ${crop.variety ?: "No especificada"}"
                    tvDetailArea.text = "${crop.areaHectares} Ha"
                    tvDetailSoil.text = crop.soilType ?: "No especificado"
                    tvDetailPlantedDate.text = crop.plantedAt ?: "No especificada"
                    tvDetailHarvestDate.text = crop.estimatedHarvestAt ?: "No especificada"
                    
                    val growth = crop.growthStatus ?: "Siembra"
                    tvDetailGrowthStatus.text = growth
                    // An unset stage shows "Siembra" but keeps the default (orange) badge
                    when (crop.growthStatus?.lowercase()) {
                        "siembra", "preparación" -> {
                            // The match runs on the lowercased stage, so "Preparación" or "Listo
                            // Cosecha" in any letter case picks these badges.
                            tvDetailGrowthStatus.setBackgroundResource(R.drawable.bg_badge_gray)
                            tvDetailGrowthStatus.setTextColor(getColor(R.color.colorTextSecondary))
                        }
                        "listo cosecha", "cosecha" -> {
                            tvDetailGrowthStatus.setBackgroundResource(R.drawable.bg_badge_green)
                            tvDetailGrowthStatus.setTextColor(getColor(R.color.statusHealthy))
                        }
                        else -> {
                            tvDetailGrowthStatus.setBackgroundResource(R.drawable.bg_badge_orange)
                            tvDetailGrowthStatus.setTextColor(getColor(R.color.statusWarning))
                        }
                    }

                    // The fallback also drives the when below, so a missing health value takes the
                    // else branch: green badge and primary-colour header. Any unrecognised value,
                    // such as "Regular", is treated the same way.
                    val health = crop.healthStatus ?: "Saludable"
                    tvDetailCropHealth.text = health
                    when (health.lowercase()) {
                        "enfermo", "plaga" -> {
                            // The header strip colour follows health only; the growth stage never
                            // changes it.
                            vCropHeaderStatus.setBackgroundColor(getColor(R.color.statusSick))
                            tvDetailCropHealth.setBackgroundResource(R.drawable.bg_badge_red)
                            tvDetailCropHealth.setTextColor(getColor(R.color.statusSick))
                        }
                        "alerta", "deficiencia" -> {
                            vCropHeaderStatus.setBackgroundColor(getColor(R.color.statusWarning))
                            tvDetailCropHealth.setBackgroundResource(R.drawable.bg_badge_orange)
                            tvDetailCropHealth.setTextColor(getColor(R.color.statusWarning))
                        }
                        else -> {
                            vCropHeaderStatus.setBackgroundColor(getColor(R.color.colorPrimary))
                            tvDetailCropHealth.setBackgroundResource(R.drawable.bg_badge_green)
                            tvDetailCropHealth.setTextColor(getColor(R.color.statusHealthy))
                        }
                    }

                    // The first $ is a literal character. With price 12.5 and a null unit this
                    // shows "$12.5 / unidad".
                    tvDetailCropPrice.text = "$${crop.price} / ${crop.unit ?: "unidad"}"
                    // These flags are ints, and only the value 1 counts as yes; 0 or any other
                    // number shows "No".
                    tvDetailForSale.text = if (crop.isForSale == 1) "Sí" else "No"
                    tvDetailBarter.text = if (crop.acceptsBarter == 1) "Sí" else "No"

                    tvDetailCropDescription.text = if (crop.description.isNullOrEmpty()) "Sin notas" else crop.description

                    // Compared after lowercasing, so "Pasto" also shows the pasture card; a null
                    // cropType hides it.
                    if (crop.cropType?.lowercase() == "pasto") {
                        cardDetailPasture.visibility = android.view.View.VISIBLE
                        tvDetailIsIrrigated.text = if (crop.isIrrigated == 1) "Sí" else "No"
                        tvDetailLastIrrigated.text = crop.lastIrrigatedAt ?: "Nunca"
                        tvDetailGrazingAnimals.text = crop.grazingAnimals ?: "Sin ganado"
                    } else {
                        cardDetailPasture.visibility = android.view.View.GONE
                    }

                    // The photo card is shown only when the path is non-empty and the file exists
                    // on disk; otherwise it is hidden.
                    val imgPath = crop.image
                    if (!imgPath.isNullOrEmpty()) {
                        val imgFile = File(imgPath)
                        if (imgFile.exists()) {
                            val bitmap = BitmapFactory.decodeFile(imgFile.absolutePath)
                            ivCropDetailImage.setImageBitmap(bitmap)
                            cardCropPhoto.visibility = android.view.View.VISIBLE
                        } else {
                            cardCropPhoto.visibility = android.view.View.GONE
                        }
                    } else {
                        cardCropPhoto.visibility = android.view.View.GONE
                    }
                }
            } else {
                // Also reached when the crop was deleted while the user was on another screen, so
                // returning here closes this screen.
                runOnUiThread {
                    finish()
                }
            }
        }
    }

    /**
     * Each line is added only when its data applies: variety, soil and notes are skipped when null
     * or empty, and pasture details appear only for "pasto". Dates, stage and health always
     * appear, with placeholders when unset.
     */
    private fun shareCropDetails(crop: OfflineCrop) {
        val messageBuilder = StringBuilder()
        messageBuilder.append("🌾 *Ficha Técnica de Cultivo - AgroFácil* 🌾\n\n")
        messageBuilder.append("📍 *Lote / Nombre:* ${crop.name}\n")
        messageBuilder.append("🌱 *Tipo de Cultivo:* ${crop.cropType}\n")
        if (!crop.variety.isNullOrEmpty()) {
            messageBuilder.append("🧪 *Variedad:* ${crop.variety}\n")
        }
        messageBuilder.append("📐 *Área:* ${crop.areaHectares} Hectáreas\n")
        if (!crop.soilType.isNullOrEmpty()) {
            messageBuilder.append("🟫 *Tipo de Suelo:* ${crop.soilType}\n")
        }
        messageBuilder.append("📅 *Siembra:* ${crop.plantedAt ?: "No especificada"}\n")
        messageBuilder.append("📅 *Cosecha Estimada:* ${crop.estimatedHarvestAt ?: "No especificada"}\n")
        messageBuilder.append("📈 *Etapa:* ${crop.growthStatus ?: "N/A"}\n")
        messageBuilder.append("🏥 *Salud:* ${crop.healthStatus ?: "N/A"}\n")

        // Price and barter lines appear only when the crop is for sale, so a crop not for sale
        // never mentions barter, even when acceptsBarter is 1. The detail view always shows both.
        if (crop.isForSale == 1) {
            messageBuilder.append("💰 *Precio:* $${crop.price} por ${crop.unit ?: "unidad"}\n")
            if (crop.acceptsBarter == 1) {
                messageBuilder.append("🔄 *Acepta Trueque:* Sí\n")
            }
        }

        // Uses the same case-insensitive "pasto" test as the detail view, so the message and the
        // screen agree on which crops are pastures.
        if (crop.cropType?.lowercase() == "pasto") {
            messageBuilder.append("💧 *Riego Activo:* ${if (crop.isIrrigated == 1) "Sí" else "No"}\n")
            messageBuilder.append("📅 *Último Riego:* ${crop.lastIrrigatedAt ?: "Nunca"}\n")
            messageBuilder.append("🐄 *Pastoreo:* ${crop.grazingAnimals ?: "Sin ganado"}\n")
        }

        if (!crop.description.isNullOrEmpty()) {
            messageBuilder.append("\n📝 *Notas:* ${crop.description}\n")
        }

        val message = messageBuilder.toString()

        // Starts as a text-only share; the block below upgrades it when a photo is available.
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, message)
        }

        // The photo is attached only when the stored path points to an existing file; otherwise
        // the intent stays text/plain.
        val imagePath = crop.image
        if (!imagePath.isNullOrEmpty()) {
            val imgFile = File(imagePath)
            if (imgFile.exists()) {
                try {
                    // The authority must match the FileProvider declared for the app. If the file
                    // lies outside its configured paths, getUriForFile throws, and the catch lets
                    // the share go ahead as text only.
                    val photoURI = FileProvider.getUriForFile(
                        this,
                        "${applicationContext.packageName}.fileprovider",
                        imgFile
                    )
                    // Set only after the URI was obtained, so a failed lookup leaves the type as
                    // text/plain. EXTRA_TEXT stays on the intent, so receivers that accept it get
                    // the message along with the image.
                    shareIntent.type = "image/jpeg"
                    shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI)
                    // Lets the receiving app read the content URI without holding a file
                    // permission of its own.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // The chooser asks the user for a target app every time, instead of using a saved default.
        startActivity(Intent.createChooser(shareIntent, "Compartir Ficha de Cultivo"))
    }
}
