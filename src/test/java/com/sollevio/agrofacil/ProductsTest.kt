/*
 * Walks the native product screens reached from the dashboard: list, form, detail, editing and
 * deletion. Results are checked both on screen and in the Room table through dao. openList makes
 * user 1 active first, because the list shows only the active user's products. names reads
 * RecyclerView rows only while the list is visible, so a hidden list counts as no rows. Tests wait
 * for each screen to settle, and bring earlier screens back with comeBack before expecting them to
 * show what a form saved.
 */
package com.sollevio.agrofacil

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ProductsTest : AppTest() {
    private fun ProductMainActivity.names(): List<String> {
        val rv = findViewById<RecyclerView>(R.id.rvProducts)
        if (rv.visibility != View.VISIBLE) return emptyList()
        return rows(rv).map { it.t(R.id.tvProductName) }
    }

    private fun ProductMainActivity.emptyShown() = findViewById<View>(R.id.layoutEmptyProducts).visibility == View.VISIBLE

    /**
     * Returns the controller rather than the activity so that tests can bring the list back with
     * comeBack after a form closes.
     */
    private fun openList(): org.robolectric.android.controller.ActivityController<ProductMainActivity> {
        setActiveUser(1)
        val dashboard = start(NativeDashboardActivity::class.java).get()
        dashboard.click(R.id.btnGoProducts)
        return follow(dashboard, ProductMainActivity::class.java)
    }

    private fun ProductFormActivity.fill(name: String, category: String, price: String, stock: String, description: String) {
        type(R.id.tietProductName, name); type(R.id.actvProductCategory, category)
        // Subcategory and unit are fixed, so only the fields that fill takes as arguments vary
        // between tests.
        type(R.id.tietProductSubcategory, "Grano"); type(R.id.tietProductPrice, price)
        type(R.id.tietProductUnit, "kg"); type(R.id.tietProductStock, stock)
        type(R.id.tietProductDescription, description)
    }

    @Test
    fun addOpenEditAndDeleteProduct() {
        val listCtl = openList()
        val list = listCtl.get()
        // User 1 has no products yet, so the list must open on its empty state.
        waitFor("empty list") { list.emptyShown() }
        list.click(R.id.fabAddProduct)
        val form = follow(list, ProductFormActivity::class.java).get()
        form.fill("Maíz amarillo", "Agrícola", "2.5", "100", "Cosecha de temporada")
        form.click(R.id.btnSaveProduct)
        waitFor("form closes") { form.isFinishing }

        listCtl.comeBack()
        waitFor("row") { list.names() == listOf("Maíz amarillo") }
        val row = list.findViewById<RecyclerView>(R.id.rvProducts).getChildAt(0)
        // A price typed as 2.5 is shown as $2.5, with no padding to two decimals.
        assertEquals("$2.5", row.findViewById<TextView>(R.id.tvProductPrice).text.toString())
        row.performClick()
        // The single saved row supplies the id that the detail intent must carry.
        val id = bg { dao.getAllProducts() }.single().id
        val detailCtl = follow(list, ProductDetailActivity::class.java)
        val detail = detailCtl.get()
        assertEquals(id, detail.intent.getIntExtra("product_id", 0))
        waitFor("detail") { detail.text(R.id.tvDetailProductName) == "Maíz amarillo" }
        assertEquals("Categoría: Agrícola", detail.text(R.id.tvDetailProductCategory))
        // The stock line says unidades even though the form set the unit to kg.
        assertEquals("Stock Disponible: 100 unidades", detail.text(R.id.tvDetailProductStock))

        detail.click(R.id.btnEditProduct)
        val edit = follow(detail, ProductFormActivity::class.java).get()
        waitFor("form filled") { edit.text(R.id.tietProductName) == "Maíz amarillo" }
        edit.type(R.id.tietProductName, "Maíz blanco")
        edit.click(R.id.btnSaveProduct)
        waitFor("edit closes") { edit.isFinishing }
        detailCtl.comeBack()
        waitFor("detail updated") { detail.text(R.id.tvDetailProductName) == "Maíz blanco" }
        // The id is unchanged, so the edit updated the existing row instead of inserting a second
        // one.
        assertEquals(listOf(id to "Maíz blanco"), bg { dao.getAllProducts() }.map { it.id to it.name })

        detail.click(R.id.btnDeleteProduct)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the dialog both deletes the row and closes the detail screen.
        waitFor("detail closes") { detail.isFinishing }
        assertEquals(0, bg { dao.getAllProducts() }.size)
        listCtl.comeBack()
        waitFor("empty again") { list.emptyShown() && list.names().isEmpty() }
    }

    @Test
    fun listFiltersByCategorySearchesAndShowsOnlyActiveUser() {
        bg {
            // Two products belong to user 1. Arroz belongs to user 2 and must never appear in user
            // 1's list.
            listOf(Triple(1, "Maíz", "Agrícola"), Triple(1, "Queso", "Pecuario"), Triple(2, "Arroz", "Agrícola")).forEach { (user, name, cat) ->
                dao.insertProduct(OfflineProduct().apply {
                    userId = user; this.name = name; category = cat; subcategory = if (cat == "Agrícola") "Grano" else "Lácteos"
                })
            }
        }
        val list = openList().get()
        // The expected order is Queso then Maíz, the reverse of insertion.
        waitFor("rows") { list.names() == listOf("Queso", "Maíz") }

        // The Ganado filter keeps the Pecuario product, and Cultivos keeps the Agrícola one.
        list.click(R.id.btnProductFilterGanado)
        assertEquals(listOf("Queso"), list.names())
        list.click(R.id.btnProductFilterCultivos)
        assertEquals(listOf("Maíz"), list.names())
        list.click(R.id.btnProductFilterAll)
        assertEquals(listOf("Queso", "Maíz"), list.names())

        // Search ignores case and matches subcategory and category as well as name: grano hits
        // only Maíz's subcategory Grano, and PECU hits Queso's category.
        for ((query, expected) in listOf("grano" to "Maíz", "PECU" to "Queso", "ques" to "Queso")) {
            list.type(R.id.etSearchProducts, query)
            assertEquals(query, listOf(expected), list.names())
        }
        assertFalse(list.emptyShown())
        // Arroz exists but belongs to user 2, so the search finds nothing and the empty layout
        // shows.
        list.type(R.id.etSearchProducts, "arroz")
        assertEquals(emptyList<String>(), list.names())
        assertTrue(list.emptyShown())
    }

    @Test
    fun photoSurvivesRecreationAndACancelledCaptureKeepsIt() {
        allowCamera()
        val list = openList().get()
        list.click(R.id.fabAddProduct)
        val screen = follow(list, ProductFormActivity::class.java)
        screen.get().click(R.id.btnTakePhoto)
        // The form activity is recreated while the capture is pending, and the saved product must
        // still carry the photo.
        capture(screen.get()) { screen.recreate().get() }
        val form = screen.get()
        form.fill("Queso", "Pecuario", "4", "10", "Fresco")
        form.click(R.id.btnSaveProduct)
        waitFor("form closes") { form.isFinishing }
        val product = bg { dao.getAllProducts() }.single()
        assertTrue(isPhoto(product.image))

        // Starts the form directly with product_id so that it opens in edit mode for the saved
        // product.
        val edit = start(ProductFormActivity::class.java, Intent(app, ProductFormActivity::class.java).putExtra("product_id", product.id)).get()
        waitFor("form filled") { edit.text(R.id.tietProductName) == "Queso" }
        edit.click(R.id.btnTakePhoto)
        // A capture with null data is the cancelled capture here, and saving afterwards must keep
        // the earlier image path.
        capture(edit, null)
        edit.click(R.id.btnSaveProduct)
        waitFor("edit closes") { edit.isFinishing }
        assertEquals(product.image, bg { dao.getAllProducts() }.single().image)
    }

    @Test
    fun formRequiresNameCategoryPriceStockAndDescription() {
        val list = openList().get()
        list.click(R.id.fabAddProduct)
        val form = follow(list, ProductFormActivity::class.java).get()
        val fields = listOf(R.id.tietProductName, R.id.actvProductCategory, R.id.tietProductPrice,
            R.id.tietProductStock, R.id.tietProductDescription)
        // Each pass blanks exactly one required field with spaces, so text made only of whitespace
        // must count as missing.
        for (field in fields) {
            form.fill("Queso", "Pecuario", "4", "10", "Fresco")
            // Errors are cleared first so that the assertion sees only the error raised by this
            // pass.
            fields.forEach { form.findViewById<TextView>(it).error = null }
            form.type(field, "  ")
            form.click(R.id.btnSaveProduct)
            // Runs the work posted to the main looper so the save handler has finished before its
            // error is checked.
            shadowOf(Looper.getMainLooper()).idle()
            assertNotNull(form.findViewById<TextView>(field).error)
            assertFalse(form.isFinishing)
        }
        // No failed save wrote a product or queued a record.
        assertEquals(0, bg { dao.getAllProducts() }.size + bg { dao.getAllOfflineRecords() }.size)
    }
}
