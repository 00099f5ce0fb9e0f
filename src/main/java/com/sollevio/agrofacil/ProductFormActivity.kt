/*
 * Shows a form that creates a product, or edits one when a positive "product_id" extra is given,
 * and stores it in the local database with an offline record of type "product" queued beside it.
 * onCreate binds the views and, in edit mode, submits a load task that fills the form on the UI
 * thread. Photos are taken in three steps: a permission check, then a camera intent that writes
 * into a file provider file, then onActivityResult, which makes that file the current photo.
 * saveProduct checks the fields on the UI thread and writes on the same single-thread executor as
 * the load, so the two tasks run in the order they were submitted.
 */
package com.sollevio.agrofacil

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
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
import java.util.concurrent.Executors

class ProductFormActivity : AppCompatActivity() {

    private lateinit var tietProductName: TextInputEditText
    private lateinit var actvProductCategory: AutoCompleteTextView
    private lateinit var tietProductSubcategory: TextInputEditText
    private lateinit var tietProductPrice: TextInputEditText
    private lateinit var tietProductUnit: TextInputEditText
    private lateinit var tietProductStock: TextInputEditText
    private lateinit var switchProductDelivery: SwitchMaterial
    private lateinit var tietProductDescription: TextInputEditText
    private lateinit var ivPhotoPreview: ImageView
    private lateinit var btnTakePhoto: MaterialButton
    private lateinit var btnSaveProduct: MaterialButton

    private lateinit var db: AppDatabase
    /**
     * A single thread runs tasks one after another, so a save submitted after the edit-mode load
     * always sees existingProduct as the load left it; that field is written and read only on this
     * thread.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Stays 0 when the intent carries no "product_id"; only a value above 0 starts edit mode.
     */
    private var productId = 0
    private var isEditMode = false
    /**
     * The row found by loadProductData. When it is set, saveProduct changes this same object
     * instead of making a new OfflineProduct, so the id and serverId it was loaded with are kept.
     */
    private var existingProduct: OfflineProduct? = null

    /**
     * The image path written to the product and its JSON; null means the product has no photo.
     */
    private var currentPhotoPath: String? = null
    /** The file the camera writes to; it becomes currentPhotoPath only when a capture succeeds. */
    private var pendingPhotoPath: String? = null

    companion object {
        /**
         * These codes tell the permission callback apart from the camera result; each handler
         * ignores other codes.
         */
        private const val REQUEST_CAMERA_PERMISSION = 101
        private const val REQUEST_TAKE_PHOTO = 102
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before setContentView so the layout is inflated with it.
        setTheme(R.style.AppTheme_Material)
        setContentView(R.layout.activity_product_form)

        db = AppDatabase.getInstance(this)
        // The camera app may outlive this screen: both photo paths come back with it.
        currentPhotoPath = savedInstanceState?.getString("currentPhotoPath")
        pendingPhotoPath = savedInstanceState?.getString("pendingPhotoPath")

        // Toolbar setup
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        // Bind views
        tietProductName = findViewById(R.id.tietProductName)
        actvProductCategory = findViewById(R.id.actvProductCategory)
        tietProductSubcategory = findViewById(R.id.tietProductSubcategory)
        tietProductPrice = findViewById(R.id.tietProductPrice)
        tietProductUnit = findViewById(R.id.tietProductUnit)
        tietProductStock = findViewById(R.id.tietProductStock)
        switchProductDelivery = findViewById(R.id.switchProductDelivery)
        tietProductDescription = findViewById(R.id.tietProductDescription)
        ivPhotoPreview = findViewById(R.id.ivPhotoPreview)
        btnTakePhoto = findViewById(R.id.btnTakePhoto)
        btnSaveProduct = findViewById(R.id.btnSaveProduct)

        // Dropdown adapter
        val categories = arrayOf("Agrícola", "Pecuario", "Insumos", "Maquinaria", "Otros")
        // The fixed list only feeds suggestions; saveProduct reads whatever text the field holds
        // and checks only that it is not empty.
        val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, categories)
        actvProductCategory.setAdapter(adapter)

        // Photo click
        btnTakePhoto.setOnClickListener {
            checkCameraPermissionAndTakePhoto()
        }

        // Check edit mode
        productId = intent.getIntExtra("product_id", 0)
        if (productId > 0) {
            isEditMode = true
            toolbar.title = "Editar Producto"
            // The load runs in the background, so the fields stay blank until its UI-thread block
            // runs.
            loadProductData()
        } else {
            toolbar.title = "Registrar Producto"
        }

        // Save click
        btnSaveProduct.setOnClickListener {
            saveProduct()
        }
    }

    /**
     * Load the product being edited from local records and fill the form.
     */
    private fun loadProductData() {
        executor.execute {
            // Every product is read and searched in memory by id. With no match the form stays
            // blank and existingProduct stays null, so a save inserts a new product.
            val allProducts = db.offlineDao().getAllProducts()
            val product = allProducts.find { it.id == productId }
            if (product != null) {
                existingProduct = product
                runOnUiThread {
                    tietProductName.setText(product.name)
                    // Passing false sets the text without filtering, so the suggestion list does
                    // not open on load.
                    actvProductCategory.setText(product.category, false)
                    tietProductSubcategory.setText(product.subcategory)
                    tietProductPrice.setText(product.price.toString())
                    // A null unit is shown as "unidad", and a later save writes that text back.
                    tietProductUnit.setText(product.unit ?: "unidad")
                    tietProductStock.setText(product.stock.toString())
                    // Delivery is stored as an Int: 1 turns the switch on and any other value
                    // leaves it off.
                    switchProductDelivery.isChecked = product.deliveryAvailable == 1
                    tietProductDescription.setText(product.description)

                    // An empty stored path counts as no photo. A path to a missing file is kept
                    // but the preview stays hidden. A photo taken or restored on this screen wins.
                    (currentPhotoPath ?: product.image)?.takeIf { it.isNotEmpty() }?.let { path ->
                        currentPhotoPath = path
                        val imgFile = File(path)
                        if (imgFile.exists()) {
                            val bitmap = BitmapFactory.decodeFile(imgFile.absolutePath)
                            ivPhotoPreview.setImageBitmap(bitmap)
                            ivPhotoPreview.visibility = android.view.View.VISIBLE
                        }
                    }
                }
            }
        }
    }

    private fun checkCameraPermissionAndTakePhoto() {
        // The camera starts at once only when permission is already held; otherwise it starts from
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
        } else {
            dispatchTakePictureIntent()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty result array comes from a cancelled request and counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dispatchTakePictureIntent()
            } else {
                Toast.makeText(this, "Permiso de cámara denegado", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        try {
            // When the file cannot be created the user sees a toast, photoFile is null and no
            // camera is launched.
            val photoFile: File? = try {
                createImageFile()
            } catch (ex: IOException) {
                ex.printStackTrace()
                Toast.makeText(this, "Error al crear archivo de imagen", Toast.LENGTH_SHORT).show()
                null
            }
            photoFile?.also {
                // getUriForFile only resolves an authority that a declared FileProvider serves and
                // otherwise throws; the outer catch then shows the camera error toast.
                val photoURI: Uri = FileProvider.getUriForFile(
                    this,
                    "${applicationContext.packageName}.fileprovider",
                    it
                )
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                // If no app handles the capture intent, the exception it throws is caught below.
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "No se pudo iniciar la cámara", Toast.LENGTH_SHORT).show()
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // createTempFile puts random characters between prefix and suffix, so two shots in the
        // same second still get different files.
        val timeStamp = java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.US).format(java.util.Date())
        // getExternalFilesDir returns null when shared storage is unavailable, and the photo then
        // goes to internal storage.
        val storageDir = getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES) ?: filesDir
        return File.createTempFile("PRODUCT_${timeStamp}_", ".jpg", storageDir).apply {
            // The path is recorded when the empty file is created, before the camera returns. Only
            // a capture that ends with RESULT_OK makes it the product's photo.
            pendingPhotoPath = absolutePath
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("currentPhotoPath", currentPhotoPath)
        outState.putString("pendingPhotoPath", pendingPhotoPath)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed capture leaves currentPhotoPath as it was, so the earlier photo
        // stays on the product.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            pendingPhotoPath?.let { path ->
                currentPhotoPath = path
                val imgFile = File(path)
                if (imgFile.exists()) {
                    // The file is decoded at full size, with no sampling.
                    val bitmap = BitmapFactory.decodeFile(imgFile.absolutePath)
                    ivPhotoPreview.setImageBitmap(bitmap)
                    ivPhotoPreview.visibility = android.view.View.VISIBLE
                }
            }
        }
    }

    /**
     * Valida el formulario y guarda el producto localmente junto con un
     * registro offline de tipo 'product'.
     */
    private fun saveProduct() {
        val name = tietProductName.text.toString().trim()
        val category = actvProductCategory.text.toString().trim()
        val subcategory = tietProductSubcategory.text.toString().trim()
        val priceStr = tietProductPrice.text.toString().trim()
        val unit = tietProductUnit.text.toString().trim()
        val stockStr = tietProductStock.text.toString().trim()
        val deliveryAvailable = if (switchProductDelivery.isChecked) 1 else 0
        val description = tietProductDescription.text.toString().trim()

        // Checks run in field order, and only the first empty field gets an error before
        // returning; subcategory and unit may be empty.
        if (name.isEmpty()) {
            tietProductName.error = "Nombre del producto es requerido"
            return
        }
        if (category.isEmpty()) {
            actvProductCategory.error = "Categoría es requerida"
            return
        }
        if (priceStr.isEmpty()) {
            tietProductPrice.error = "Precio es requerido"
            return
        }
        if (stockStr.isEmpty()) {
            tietProductStock.error = "Stock es requerido"
            return
        }
        if (description.isEmpty()) {
            tietProductDescription.error = "Descripción es requerida"
            return
        }

        // Text that does not parse becomes 0 with no error shown: "12,5" is not a valid double and
        // gives 0.0, and stock "3.5" is not an Int and gives 0.
        val price = priceStr.toDoubleOrNull() ?: 0.0
        val stock = stockStr.toIntOrNull() ?: 0

        // One tap saves once: a second tap before the screen closes would queue a second product.
        btnSaveProduct.isEnabled = false
        executor.execute {
            val sharedPref = getSharedPreferences("agrofacil_prefs", MODE_PRIVATE)
            // 0 when no active user id has been stored.
            val userId = sharedPref.getInt("active_user_id", 0)

            // 1. Guardar el producto local
            val product = existingProduct ?: OfflineProduct()
            product.userId = userId
            product.name = name
            product.category = category
            product.subcategory = subcategory
            product.price = price
            product.unit = unit
            product.stock = stock
            product.deliveryAvailable = deliveryAvailable
            product.description = description
            // The product and its JSON payload both hold a path to a file on this device, not
            // image data.
            product.image = currentPhotoPath

            db.offlineDao().insertProduct(product)

            // 2. Guardar el registro offline
            val json = org.json.JSONObject()
            // An edit of a product the server already has names it, so the server updates it.
            if (product.serverId > 0) json.put("server_id", product.serverId)
            json.put("name", name)
            json.put("description", description)
            json.put("category", category)
            json.put("subcategory", subcategory)
            json.put("price", price)
            json.put("unit", unit)
            json.put("stock", stock)
            json.put("delivery_available", deliveryAvailable)
            // JSONObject.put with a null value removes the key, so a product with no photo sends
            // no "image" field.
            json.put("image", currentPhotoPath)

            // The record holds only the JSON text and the user. When the product has no serverId,
            // nothing in it points back to the local row.
            val record = OfflineRecord().apply {
                this.userId = userId
                entityType = "product"
                jsonData = json.toString()
                // The creation time in epoch milliseconds.
                createdAt = System.currentTimeMillis()
            }

            db.offlineDao().insertOfflineRecord(record)

            // The toast and finish must run on the UI thread; the save button stays disabled
            // because the screen closes.
            runOnUiThread {
                Toast.makeText(this, "Producto guardado localmente", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    override fun onDestroy() {
        // Shutting down stops new tasks, so a load or save already queued still completes after
        // the screen is gone.
        super.onDestroy()
        // Queued work still runs; the thread ends after it.
        executor.shutdown()
    }
}
