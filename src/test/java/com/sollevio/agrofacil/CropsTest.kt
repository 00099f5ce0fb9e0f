/*
 * Drives the crop screens end to end under Robolectric: the list opened from the dashboard, its
 * filters and search, the form, and the detail screen's view, share and edit. The form tests cover
 * the property picker, pasture card, date picker, photo and required fields. Rows are inserted
 * through bg, and each check runs the main looper with waitFor because the screens load on their
 * own threads. Each save is checked both in the crop table and in the offline record queued for
 * sync.
 */
package com.sollevio.agrofacil

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

class CropsTest : AppTest() {
    private fun crop(name: String, type: String, variety: String?, growth: String, at: Long) = OfflineCrop().apply {
        userId = 1; this.name = name; cropType = type; this.variety = variety; growthStatus = growth; createdAt = at
        areaHectares = 2.5; healthStatus = "Plaga"; soilType = "Franco"
    }

    /**
     * Kept so comeBack can pause and resume the list after the form closes.
     */
    private lateinit var listScreen: ActivityController<CropsMainActivity>

    /**
     * Makes user 1 active and opens the list through the dashboard's crops button. It then waits
     * until the adapter holds count rows, since the list loads on a background thread.
     */
    private fun openList(count: Int): Pair<CropsMainActivity, RecyclerView> {
        setActiveUser(1)
        val dash = start(NativeDashboardActivity::class.java).get()
        dash.click(R.id.btnGoCrops)
        listScreen = follow(dash, CropsMainActivity::class.java)
        val list = listScreen.get()
        val rv = list.findViewById<RecyclerView>(R.id.rvCrops)
        waitFor { rv.adapter!!.itemCount == count }
        return list to rv
    }

    private fun names(rv: RecyclerView) = rows(rv).map { it.t(R.id.tvCropName) }

    @Test
    fun listShowsCropsFiltersAndSearches() {
        bg {
            dao.insertCrop(crop("Lote Norte", "Maíz", "Amarillo", "Crecimiento", 4))
            dao.insertCrop(crop("Lote Sur", "Papa", "Huayro", "Listo cosecha", 3))
            dao.insertCrop(crop("Potrero Alto", "Pasto", null, "Cosecha", 2).apply { soilType = null })
            dao.insertCrop(crop("Huerta", "Hortalizas", "Lechuga", "Fin crecimiento", 1))
        }
        val (list, rv) = openList(4)
        // Takes the first and third rows, "Lote Norte" and "Potrero Alto", in the order the crops
        // were inserted.
        val (norte, _, alto) = rows(rv)
        assertEquals(listOf("Lote Norte", "Maíz • Amarillo", "2.5 Ha", "Suelo: Franco", "Crecimiento", "Plaga"),
            listOf(R.id.tvCropName, R.id.tvCropDetails, R.id.tvCropArea, R.id.tvCropSoil, R.id.tvCropGrowthBadge, R.id.tvCropHealthBadge).map { norte.t(it) })
        // A null variety and a null soil show the placeholders "Sin variedad" and "Suelo: N/D".
        assertEquals(listOf("Pasto • Sin variedad", "Suelo: N/D"), listOf(R.id.tvCropDetails, R.id.tvCropSoil).map { alto.t(it) })

        list.click(R.id.btnCropFilterCrecimiento)
        assertEquals(listOf("Lote Norte"), names(rv))
        // "Crecimiento" matched only that exact stage, not "Fin crecimiento". "Listo" matches both
        // "Listo cosecha" and "Cosecha".
        list.click(R.id.btnCropFilterListo)
        assertEquals(listOf("Lote Sur", "Potrero Alto"), names(rv))
        // Back to all crops first, so each query searches all four rows. The three queries hit a
        // name, a variety and a crop type, ignoring case.
        list.click(R.id.btnCropFilterAll)
        for ((query, found) in listOf("huer" to "Huerta", "huayro" to "Lote Sur", "pasto" to "Potrero Alto")) {
            list.type(R.id.etSearchCrops, query)
            assertEquals(listOf(found), names(rv))
        }
    }

    private lateinit var formScreen: ActivityController<CropFormActivity>

    private fun openForm(): Pair<RecyclerView, CropFormActivity> {
        val (list, rv) = openList(0)
        list.click(R.id.fabAddCrop)
        formScreen = follow(list, CropFormActivity::class.java)
        return rv to formScreen.get()
    }

    /**
     * The five required fields with valid values; their order pairs with the error messages in
     * formSavesNothingWithoutARequiredField.
     */
    private val required = listOf(R.id.tietCropName to "Potrero Bajo", R.id.actvCropType to "pasto", R.id.tietArea to "1.5",
        R.id.actvGrowthStatus to "Crecimiento", R.id.actvCropHealth to "Saludable")

    private fun pastureCard(form: CropFormActivity) = form.findViewById<View>(R.id.cardPastureInfo).visibility

    @Test
    fun newCropWithPastureTypeDatesPropertyAndPhoto() {
        // The property field is expected to start on "Finca El Roble". Filtering by "Sur" and
        // picking the only match selects Finca Sur, which the saved crop expects as propertyId 1.
        bg { listOf("Finca Sur", "Finca El Roble").forEach { dao.insertProperty(OfflineProperty().apply { userId = 1; name = it }) } }
        val (rv, form) = openForm()
        val property = form.findViewById<AutoCompleteTextView>(R.id.actvProperty)
        waitFor { property.text.toString() == "Finca El Roble" }
        (property.adapter as Filterable).filter.filter("Sur")
        waitFor { property.adapter.count == 1 }
        property.onItemClickListener.onItemClick(null, null, 0, 0)
        // The pasture card follows the crop type: it is shown for "pasto" typed in lower case and
        // hidden for "Papa".
        form.type(R.id.actvCropType, "pasto")
        assertEquals(View.VISIBLE, pastureCard(form))
        form.type(R.id.actvCropType, "Papa")
        assertEquals(View.GONE, pastureCard(form))

        form.click(R.id.tietPlantedDate)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from zero, so month 2 is March and the field reads 2024-03-05.
        picker.updateDate(2024, 2, 5)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { form.text(R.id.tietPlantedDate) == "2024-03-05" }
        allowCamera()
        form.click(R.id.btnTakePhoto)
        capture(form)

        required.forEach { (id, v) -> form.type(id, v) }
        form.click(R.id.btnSaveCrop)
        waitFor { form.isFinishing }
        val crop = bg { dao.getAllCrops() }.single()
        // The planted date comes from the picker; the irrigation date and grazing animals stay
        // null because the form never filled them.
        assertEquals(listOf(1, "Potrero Bajo", "pasto", 1.5, "2024-03-05", null, null, 1), listOf(crop.userId, crop.name, crop.cropType,
            crop.areaHectares, crop.plantedAt, crop.lastIrrigatedAt, crop.grazingAnimals, crop.propertyId))
        assertTrue(isPhoto(crop.image))
        val record = bg { dao.getAllOfflineRecords() }.single()
        val json = JSONObject(record.jsonData)
        // The queued sync record mirrors the crop: planting_date is the picked date,
        // grazing_animals is JSON null and image is the crop's own path.
        assertEquals(listOf("crop", "2024-03-05", true, crop.image), listOf(record.entityType, json.get("planting_date"), json.isNull("grazing_animals"), json.get("image")))

        listScreen.comeBack()
        waitFor { names(rv) == listOf("Potrero Bajo") }
    }

    @Test
    fun photoSurvivesRecreationAndACancelledCaptureKeepsIt() {
        allowCamera()
        val (_, first) = openForm()
        first.click(R.id.btnTakePhoto)
        // The capture result goes to the recreated form, so the photo path must survive
        // recreation. The cancelled capture that follows must not clear it.
        capture(first) { formScreen.recreate().get() }
        val form = formScreen.get()
        form.click(R.id.btnTakePhoto)
        capture(form, null)
        required.forEach { (id, v) -> form.type(id, v) }
        form.click(R.id.btnSaveCrop)
        waitFor { form.isFinishing }
        assertTrue(isPhoto(bg { dao.getAllCrops() }.single().image))
    }

    @Test
    fun formSavesNothingWithoutARequiredField() {
        val (_, form) = openForm()
        val errors = listOf("Nombre del lote es requerido", "Tipo de cultivo es requerido", "Área es requerida",
            "Etapa de crecimiento es requerida", "Estado sanitario es requerido")
        // Each round blanks exactly one required field, fills the others and expects that field's
        // own error.
        required.forEachIndexed { i, (id, _) ->
            required.forEach { (other, v) -> form.type(other, if (other == id) "" else v) }
            form.click(R.id.btnSaveCrop)
            assertEquals(errors[i], form.errorOf(id))
        }
        required.forEach { (id, v) -> form.type(id, v) }
        form.click(R.id.btnSaveCrop)
        waitFor { form.isFinishing } // the form's single executor would have run any earlier save first
        // One record and one crop after every rejected attempt show that a failed validation
        // stored nothing.
        assertEquals(listOf(1, 1), bg { listOf(dao.getAllOfflineRecords().size, dao.getAllCrops().size) })
    }

    @Test
    fun detailShowsPastureSharesAndEditsTheSameCrop() {
        bg {
            dao.insertCrop(crop("Potrero Alto", "Pasto", "Kikuyo", "Cosecha", 1).apply {
                // serverId 5 lets the edit check that the queued record keeps the server id. The
                // irrigation and grazing values fill the pasture card.
                serverId = 5; isIrrigated = 1; lastIrrigatedAt = "2024-01-10"; grazingAnimals = "10 vacas"; isForSale = 1; price = 20.0; unit = "Kg"; acceptsBarter = 1
            })
        }
        val (list, rv) = openList(1)
        rows(rv)[0].performClick()
        val screen = follow(list, CropDetailActivity::class.java)
        val detail = screen.get()
        waitFor { detail.text(R.id.tvDetailCropName) == "Potrero Alto" }
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.cardDetailPasture).visibility)
        // Flags stored as 1 read "Sí", and a missing description reads "Sin notas".
        assertEquals(listOf("Tipo: Pasto", "Variedad: Kikuyo", "2.5 Ha", "Cosecha", "Plaga", "$20.0 / Kg", "Sí", "Sí", "Sin notas", "Sí", "2024-01-10", "10 vacas"),
            listOf(R.id.tvDetailCropType, R.id.tvDetailVariety, R.id.tvDetailArea, R.id.tvDetailGrowthStatus, R.id.tvDetailCropHealth, R.id.tvDetailCropPrice,
                R.id.tvDetailForSale, R.id.tvDetailBarter, R.id.tvDetailCropDescription, R.id.tvDetailIsIrrigated, R.id.tvDetailLastIrrigated,
                R.id.tvDetailGrazingAnimals).map { detail.text(it) })
        detail.click(R.id.btnShareCrop)
        val text = shared(detail)
        assertTrue(text, listOf("*Lote / Nombre:* Potrero Alto", "*Precio:* $20.0 por Kg", "*Acepta Trueque:* Sí", "*Riego Activo:* Sí", "*Pastoreo:* 10 vacas").all { text.contains(it) })

        detail.click(R.id.btnEditCrop)
        val form = follow(detail, CropFormActivity::class.java).get()
        waitFor { form.text(R.id.tietCropName) == "Potrero Alto" }
        assertEquals(listOf("Pasto", "2.5", "Cosecha", "10 vacas"), listOf(R.id.actvCropType, R.id.tietArea, R.id.actvGrowthStatus, R.id.tietGrazingAnimals).map { form.text(it) })
        assertEquals(View.VISIBLE, pastureCard(form))
        // Changing the type to a non-pasture crop still has to keep server_id 5 in the record
        // queued by the edit.
        form.type(R.id.actvCropType, "Trigo")
        form.click(R.id.btnSaveCrop)
        waitFor { form.isFinishing }
        assertEquals("Trigo", bg { dao.getAllCrops() }.single().cropType)
        assertEquals(5, JSONObject(bg { dao.getAllOfflineRecords() }.single().jsonData).get("server_id"))

        screen.comeBack()
        // The detail reloads on resume. With a non-pasture type it hides the pasture card and
        // leaves the irrigation line out of the shared text.
        waitFor { detail.text(R.id.tvDetailCropType) == "Tipo: Trigo" }
        assertEquals(View.GONE, detail.findViewById<View>(R.id.cardDetailPasture).visibility)
        detail.click(R.id.btnShareCrop)
        assertTrue(!shared(detail).contains("Riego"))
    }
}
