/*
 * Covers the inputs module, opened from the dashboard: adding fuels through the form, the list
 * rows and fuel totals they produce, editing an unsynced row, and field validation. Rows are keyed
 * by the item name they display, so quantities are checked by name rather than by position.
 * Database reads run on a separate single-thread executor.
 */
package com.sollevio.agrofacil

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Callable
import java.util.concurrent.Executors

class InputsTest : AppTest() {
    /**
     * Children without tvInputName are skipped, and associateBy keeps the last row for a repeated
     * name, so the tests use distinct names.
     */
    private fun InputsMainActivity.rows(): Map<String, View> {
        val container = findViewById<LinearLayout>(R.id.llInputsContainer)
        return (0 until container.childCount).map { container.getChildAt(it) }
            .filter { it.findViewById<TextView>(R.id.tvInputName) != null }
            .associateBy { it.findViewById<TextView>(R.id.tvInputName).text.toString() }
    }

    private fun View.quantity() = findViewById<TextView>(R.id.tvInputQuantity).text.toString()

    private fun openList(): org.robolectric.android.controller.ActivityController<InputsMainActivity> {
        setActiveUser(1)
        val dashboard = start(NativeDashboardActivity::class.java).get()
        dashboard.click(R.id.btnGoInputs)
        return follow(dashboard, InputsMainActivity::class.java)
    }

    private fun InputFormActivity.fill(name: String, quantity: String, unit: String) {
        type(R.id.actvInputName, name); type(R.id.tietInputQuantity, quantity); type(R.id.actvInputUnit, unit)
    }

    @Test
    fun addedFuelsShowAsRowsWithTotalsAndRowOpensEdit() {
        val listCtl = openList()
        val list = listCtl.get()
        // Each input is saved and the list is brought back before the next one is added.
        for ((name, quantity) in listOf("Gasolina Extra" to "20", "DIESEL" to "15.5")) {
            list.click(R.id.fabAddInput)
            val form = follow(list, InputFormActivity::class.java).get()
            form.fill(name, quantity, "Litros")
            form.click(R.id.btnSaveInput)
            waitFor("form closes") { form.isFinishing }
            listCtl.comeBack()
        }
        waitFor("two rows") { list.rows().size == 2 }
        // Typed quantities come back as doubles, so 20 reads 20.0.
        assertEquals("20.0 Litros", list.rows().getValue("Gasolina Extra").quantity())
        assertEquals("15.5 Litros", list.rows().getValue("DIESEL").quantity())
        // Gasolina Extra counts towards gasoline and DIESEL towards diesel.
        assertEquals("20.0 L", list.text(R.id.tvTotalGasolina))
        assertEquals("15.5 L", list.text(R.id.tvTotalDiesel))

        list.rows().getValue("DIESEL").performClick()
        val edit = follow(list, InputFormActivity::class.java).get()
        // The edit form must carry the DIESEL row's database id as its input_id extra.
        val dieselId = Executors.newSingleThreadExecutor().submit(Callable { dao.getAllInputs() }).get()
            .single { it.itemName == "DIESEL" }.id
        assertEquals(dieselId, edit.intent.getIntExtra("input_id", 0))
        // The saved quantity is loaded into the form asynchronously, so the test waits for it
        // before overwriting it.
        waitFor("form filled") { edit.text(R.id.tietInputQuantity) == "15.5" }
        edit.type(R.id.tietInputQuantity, "30")
        edit.click(R.id.btnSaveInput)
        waitFor("edit closes") { edit.isFinishing }
        listCtl.comeBack()
        waitFor("row changed") { list.rows()["DIESEL"]?.quantity() == "30.0 Litros" }
        // There are still two rows, because the edit changed DIESEL in place.
        assertEquals(2, list.rows().size)
        assertEquals("30.0 L", list.text(R.id.tvTotalDiesel))
        // DIESEL is not on the server yet: the edit replaced its queued record
        assertEquals(listOf(20.0, 30.0), Executors.newSingleThreadExecutor().submit(Callable { dao.getAllOfflineRecords() }).get()
            .map { JSONObject(it.jsonData).getDouble("quantity") })
    }

    @Test
    fun formRejectsMissingNameQuantityUnitAndNegativeQuantity() {
        val list = openList().get()
        list.click(R.id.fabAddInput)
        val form = follow(list, InputFormActivity::class.java).get()
        // Each case breaks one field and names the view whose error must show; -3 is a valid
        // number but is still refused.
        val cases = listOf(
            Triple(listOf("", "5", "Kg"), R.id.actvInputName, "Nombre de insumo es requerido"),
            Triple(listOf("Urea", "", "Kg"), R.id.tietInputQuantity, "Cantidad es requerida"),
            Triple(listOf("Urea", "-3", "Kg"), R.id.tietInputQuantity, "Cantidad inválida"),
            Triple(listOf("Urea", "5", ""), R.id.actvInputUnit, "Unidad es requerida"))
        for ((values, field, message) in cases) {
            form.fill(values[0], values[1], values[2])
            form.click(R.id.btnSaveInput)
            // Idling the main looper runs anything the save posted before the error is read.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(message, form.findViewById<TextView>(field).error?.toString())
            assertFalse(form.isFinishing)
        }
        // No failed case may have saved an input.
        assertEquals(0, Executors.newSingleThreadExecutor().submit(Callable { dao.getAllInputs() }).get().size)
    }
}
