package com.sollevio.agrofacil

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File
import java.util.concurrent.Executors

/**
 * ProductMainActivity (Panel de Productos)
 * Muestra el listado local de los productos del usuario activo.
 * Permite filtrar por categoría (Cultivos = Agrícola, Ganado = Pecuario) y búsqueda textual.
 */
class ProductMainActivity : AppCompatActivity() {

    private lateinit var db: AppDatabase
    private lateinit var rvProducts: RecyclerView
    private lateinit var layoutEmpty: View
    private lateinit var etSearch: EditText
    private lateinit var adapter: ProductsAdapter

    /**
     * allProducts holds the unfiltered rows and filteredProducts is always derived from it by
     * applyFilterAndSearch.
     */
    private var allProducts: List<OfflineProduct> = emptyList()
    private var filteredProducts: List<OfflineProduct> = emptyList()

    private var currentSearchQuery: String = ""
    private var currentFilterCategory: String? = null // null significa "Todos"

    private val executor = Executors.newSingleThreadExecutor()

    // Adaptador interno de productos
    class ProductsAdapter(
        private var items: List<OfflineProduct>,
        private val onItemClick: (OfflineProduct) -> Unit
    ) : RecyclerView.Adapter<ProductsAdapter.ViewHolder>() {

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ivThumb: ImageView = view.findViewById(R.id.ivProductThumb)
            val tvName: TextView = view.findViewById(R.id.tvProductName)
            val tvCategory: TextView = view.findViewById(R.id.tvProductCategory)
            val tvPrice: TextView = view.findViewById(R.id.tvProductPrice)
            val tvUnit: TextView = view.findViewById(R.id.tvProductUnit)
            val tvStock: TextView = view.findViewById(R.id.tvProductStock)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_product, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]

            // Every branch sets an image, so a recycled row never keeps the previous photo.
            val imagePath = item.image
            if (!imagePath.isNullOrEmpty() && File(imagePath).exists()) {
                holder.ivThumb.setImageBitmap(BitmapFactory.decodeFile(File(imagePath).absolutePath))
            } else {
                holder.ivThumb.setImageResource(android.R.drawable.ic_menu_gallery)
            }

            holder.tvName.text = item.name
            holder.tvCategory.text = item.category ?: "Sin categoría"
            holder.tvPrice.text = "$${item.price}"
            // The form may store an empty unit; like a null one it is shown as "unidad".
            holder.tvUnit.text = "/ ${item.unit?.takeIf { it.isNotBlank() } ?: "unidad"}"
            holder.tvStock.text = "Stock: ${item.stock}"

            holder.itemView.setOnClickListener { onItemClick(item) }
        }

        override fun getItemCount(): Int = items.size

        fun updateList(newItems: List<OfflineProduct>) {
            items = newItems
            notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme must be set before setContentView so the inflated views use it.
        setTheme(R.style.AppTheme_Material)
        setContentView(R.layout.activity_products_main)

        db = AppDatabase.getInstance(this)

        // Configurar toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        rvProducts = findViewById(R.id.rvProducts)
        layoutEmpty = findViewById(R.id.layoutEmptyProducts)
        etSearch = findViewById(R.id.etSearchProducts)
        val fabAddProduct = findViewById<FloatingActionButton>(R.id.fabAddProduct)

        rvProducts.layoutManager = LinearLayoutManager(this)
        adapter = ProductsAdapter(emptyList()) { product ->
            val intent = Intent(this, ProductDetailActivity::class.java)
            // ProductDetailActivity receives the product id under this key.
            intent.putExtra("product_id", product.id)
            startActivity(intent)
        }
        rvProducts.adapter = adapter

        // Botón flotante para registrar un nuevo producto
        fabAddProduct.setOnClickListener {
            startActivity(Intent(this, ProductFormActivity::class.java))
        }

        setupFilters()
        setupSearch()
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume shows products saved or deleted in the other screens.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Queued work still runs; the thread ends after it.
        executor.shutdown()
    }

    /**
     * Recupera los productos desde la base de datos local, limitados al usuario activo si hay uno.
     */
    private fun loadData() {
        executor.execute {
            val prefs = getSharedPreferences("agrofacil_prefs", Context.MODE_PRIVATE)
            // Zero or below means no active user, and then every local product is shown.
            val activeUserId = prefs.getInt("active_user_id", 0)

            val products = if (activeUserId > 0) {
                db.offlineDao().getProductsByUserId(activeUserId)
            } else {
                db.offlineDao().getAllProducts()
            }

            // allProducts is only assigned on the UI thread, where applyFilterAndSearch reads it.
            runOnUiThread {
                allProducts = products
                applyFilterAndSearch()
            }
        }
    }

    private fun setupFilters() {
        val btnAll = findViewById<MaterialButton>(R.id.btnProductFilterAll)
        val btnCultivos = findViewById<MaterialButton>(R.id.btnProductFilterCultivos)
        val btnGanado = findViewById<MaterialButton>(R.id.btnProductFilterGanado)

        val buttons = listOf(btnAll, btnCultivos, btnGanado)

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
            currentFilterCategory = null
            selectButton(btnAll)
            applyFilterAndSearch()
        }

        // The filters use the category names offered by ProductFormActivity.
        btnCultivos.setOnClickListener {
            currentFilterCategory = "Agrícola"
            selectButton(btnCultivos)
            applyFilterAndSearch()
        }

        btnGanado.setOnClickListener {
            currentFilterCategory = "Pecuario"
            selectButton(btnGanado)
            applyFilterAndSearch()
        }
    }

    private fun setupSearch() {
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A query of only spaces counts as empty and shows every product.
                currentSearchQuery = s?.toString()?.trim() ?: ""
                applyFilterAndSearch()
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Aplica de manera conjunta el filtro de categoría y la búsqueda textual.
     */
    private fun applyFilterAndSearch() {
        filteredProducts = allProducts.filter { product ->
            val matchesCategory = currentFilterCategory == null ||
                    product.category.equals(currentFilterCategory, ignoreCase = true)

            val matchesSearch = if (currentSearchQuery.isEmpty()) {
                true
            } else {
                product.name?.contains(currentSearchQuery, ignoreCase = true) == true ||
                        product.category?.contains(currentSearchQuery, ignoreCase = true) == true ||
                        product.subcategory?.contains(currentSearchQuery, ignoreCase = true) == true
            }

            matchesCategory && matchesSearch
        }

        adapter.updateList(filteredProducts)

        // Actualizar visibilidad del estado vacío
        if (filteredProducts.isEmpty()) {
            layoutEmpty.visibility = View.VISIBLE
            rvProducts.visibility = View.GONE
        } else {
            layoutEmpty.visibility = View.GONE
            rvProducts.visibility = View.VISIBLE
        }
    }
}
