/*
 * Shows one offline product's details, looked up in the local database by the "product_id" extra
 * of the launching intent, with buttons to edit or delete it. All database work is queued on one
 * background thread, and each result is posted back with runOnUiThread before any view is touched.
 * Details are reloaded on every resume, so the screen picks up changes saved while it was in the
 * background. If no stored product matches the id, the screen closes itself.
 */
package com.sollevio.agrofacil

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.android.material.button.MaterialButton

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ProductDetailActivity : AppCompatActivity() {

    private lateinit var db: AppDatabase
    /**
     * A single thread runs queued tasks one at a time in order, so a delete queued after a load
     * never overlaps it.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    
    private lateinit var tvProductName: TextView
    private lateinit var tvProductCategory: TextView
    private lateinit var tvProductSubcategory: TextView
    private lateinit var tvProductPrice: TextView
    private lateinit var tvProductUnit: TextView
    private lateinit var tvProductStock: TextView
    private lateinit var tvProductDelivery: TextView
    private lateinit var tvProductDescription: TextView
    private lateinit var ivProductImage: ImageView
    
    /**
     * Stays 0 when the extra is missing; the lookup then matches only a product whose id is 0.
     */
    private var productId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before setContentView so the layout is inflated with this theme.
        setTheme(R.style.AppTheme_Material)
        setContentView(R.layout.activity_product_detail)

        db = AppDatabase.getInstance(this)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        tvProductName = findViewById(R.id.tvDetailProductName)
        tvProductCategory = findViewById(R.id.tvDetailProductCategory)
        tvProductSubcategory = findViewById(R.id.tvDetailProductSubcategory)
        tvProductPrice = findViewById(R.id.tvDetailProductPrice)
        tvProductUnit = findViewById(R.id.tvDetailProductUnit)
        tvProductStock = findViewById(R.id.tvDetailProductStock)
        tvProductDelivery = findViewById(R.id.tvDetailProductDelivery)
        tvProductDescription = findViewById(R.id.tvDetailProductDescription)
        ivProductImage = findViewById(R.id.ivProductImage)

        productId = intent.getIntExtra("product_id", 0)

        findViewById<MaterialButton>(R.id.btnEditProduct).setOnClickListener {
            val i = Intent(this, ProductFormActivity::class.java)
            // Passing the same id makes the form work on this product rather than a new one.
            i.putExtra("product_id", productId)
            startActivity(i)
        }

        findViewById<MaterialButton>(R.id.btnDeleteProduct).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Eliminar Producto")
                .setMessage("¿Estás seguro de que deseas eliminar este producto offline?")
                .setPositiveButton("Eliminar") { _, _ ->
                    executor.execute {
                        // Runs on the executor so the database call stays off the UI thread.
                        db.offlineDao().deleteProduct(productId)
                        // Toast and finish are UI work, so they are posted back to the main
                        // thread.
                        runOnUiThread {
                            Toast.makeText(this, "Producto eliminado", Toast.LENGTH_SHORT).show()
                            finish()
                        }
                    }
                }
                .setNegativeButton("Cancelar", null)
                .show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Also runs right after onCreate, so this is the first load as well as every refresh.
        loadProductDetails()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Queued work still runs; the thread ends after it.
        executor.shutdown()
    }

    private fun loadProductDetails() {
        // Views may only be changed on the main thread, so every update below is wrapped in
        // runOnUiThread.
        executor.execute {
            // Look up the product by id among all stored offline products
            val products = db.offlineDao().getAllProducts()
            // Loads every product and scans them in Kotlin; if ids repeat, the first match wins.
            val product = products.find { it.id == productId }
            
            if (product != null) {
                runOnUiThread {
                    tvProductName.text = product.name
                    tvProductCategory.text = "Categoría: ${product.category}"
                    // A null subcategory shows "General" and a null unit shows "unidad".
                    tvProductSubcategory.text = "Subcategoría: ${product.subcategory ?: "General"}"
                    // The first "$" is a literal, so a price of 12.5 shows as "$12.5".
                    tvProductPrice.text = "$${product.price}"
                    tvProductUnit.text = "/ ${product.unit ?: "unidad"}"
                    tvProductStock.text = "Stock Disponible: ${product.stock} unidades"
                    // Only the value 1 shows "Sí"; 0 or any other number shows "No".
                    tvProductDelivery.text = "Envío Disponible: ${if (product.deliveryAvailable == 1) "Sí" else "No"}"
                    tvProductDescription.text = product.description ?: "Sin descripción"
                    
                    // The image field holds a file path; a null or empty path, or a file that no
                    // longer exists, falls back to the stock gallery icon.
                    if (!product.image.isNullOrEmpty()) {
                        val imgFile = File(product.image)
                        if (imgFile.exists()) {
                            val bitmap = BitmapFactory.decodeFile(imgFile.absolutePath)
                            ivProductImage.setImageBitmap(bitmap)
                        } else {
                            ivProductImage.setImageResource(android.R.drawable.ic_menu_gallery)
                        }
                    } else {
                        ivProductImage.setImageResource(android.R.drawable.ic_menu_gallery)
                    }
                }
            } else {
                // No match, for example a missing or stale id, closes the screen instead of
                // showing empty fields.
                runOnUiThread { finish() }
            }
        }
    }
}
