/*
 * Exercises the livestock module end to end. For the list it covers filters, search, compact mode,
 * multi-select and sharing. For the form it covers the property and pasture pickers, photos and
 * required fields. For the detail screen it covers sharing, editing and the photo gallery with its
 * per-type limits. Animals are seeded straight into the local database for user 1, plus one for
 * user 2 that must never be shown. Saves are checked both in the livestock table and in the JSON
 * queued for upload. That JSON refers to related rows by server id when they have one and by local
 * id otherwise.
 */
package com.sollevio.agrofacil

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

class LivestockTest : AppTest() {
    /**
     * Builds a fully filled animal; its fixed health, vaccination, age and weight values are what
     * the list and detail assertions expect.
     */
    private fun animal(name: String, earring: String, species: String, breed: String, user: Int = 1) = OfflineLivestock().apply {
        userId = user; this.name = name; earringNumber = earring; this.species = species; this.breed = breed
        gender = "Hembra"; ageYears = 2; ageMonths = 3; weightKg = 350.0; healthStatus = "Enfermo"; vaccinated = 1
    }

    /**
     * Opens the list as user 1 through the dashboard and waits until the adapter holds count
     * items, so callers see the loaded data.
     */
    private fun openList(count: Int): Pair<LivestockMainActivity, RecyclerView> {
        setActiveUser(1)
        val dash = start(NativeDashboardActivity::class.java).get()
        dash.click(R.id.btnGoLivestock)
        val list = follow(dash, LivestockMainActivity::class.java).get()
        val rv = list.findViewById<RecyclerView>(R.id.rvLivestock)
        waitFor { rv.adapter!!.itemCount == count }
        return list to rv
    }

    private fun names(rv: RecyclerView) = rows(rv).map { it.t(R.id.tvAnimalName) }

    /**
     * Three animals for user 1 and one for user 2 that must stay hidden.
     */
    private fun seedThree() = bg {
        dao.insertLivestock(animal("Lola", "A1", "Bovino", "Holstein"))
        // Pinta has no health status, no vaccination and zero months, which exercises the fallback
        // texts checked below.
        dao.insertLivestock(animal("Pinta", "B2", "Porcino", "Duroc").apply { healthStatus = null; vaccinated = 0; ageMonths = 0 })
        dao.insertLivestock(animal("Nube", "C3", "Ovino", "Merino"))
        dao.insertLivestock(animal("Ajena", "Z9", "Bovino", "Criollo", user = 2))
    }

    @Test
    fun listShowsTheUsersAnimalsFiltersAndSearches() {
        seedThree()
        val (list, rv) = openList(3)
        // The expected order is the reverse of insertion.
        assertEquals(listOf("Nube (#C3)", "Pinta (#B2)", "Lola (#A1)"), names(rv))
        // drop(1) skips Nube, leaving Pinta and then Lola.
        val (pinta, lola) = rows(rv).drop(1)
        assertEquals(listOf("Bovino • Holstein • Hembra", "350.0 Kg", "2 a, 3 m", "Enfermo", "Vacunado"),
            listOf(R.id.tvAnimalDetails, R.id.tvWeight, R.id.tvAge, R.id.tvHealthBadge, R.id.tvVaccinatedBadge).map { lola.t(it) })
        // A null health status shows Saludable, and zero months drops the month part, so the age
        // reads 2 a.
        assertEquals(listOf("2 a", "Saludable", "No vacunado"), listOf(R.id.tvAge, R.id.tvHealthBadge, R.id.tvVaccinatedBadge).map { pinta.t(it) })

        // The Bovino filter leaves only Lola; Ajena is also Bovino but belongs to user 2.
        list.click(R.id.btnFilterBovino)
        assertEquals(listOf("Lola (#A1)"), names(rv))
        list.click(R.id.btnFilterAll)
        // Lower-case queries match the name, breed or earring: nub finds Nube, duro finds the
        // breed Duroc, and a1 finds earring A1.
        for ((query, found) in listOf("nub" to "Nube (#C3)", "duro" to "Pinta (#B2)", "a1" to "Lola (#A1)")) {
            list.type(R.id.etSearch, query)
            assertEquals(listOf(found), names(rv))
        }
    }

    @Test
    fun compactModeMultiSelectAndShare() {
        seedThree()
        val (list, rv) = openList(3)
        list.click(R.id.btnToggleViewMode)
        assertTrue(rows(rv).all { it.findViewById<View>(R.id.cardThumbnail).visibility == View.GONE })

        // A long click on Nube starts selection, and a plain click on Lola then adds it, so Pinta
        // in the middle stays unchecked.
        rows(rv)[0].performLongClick()
        rows(rv)[2].performClick()
        assertEquals(listOf(true, false, true), rows(rv).map { it.findViewById<CheckBox>(R.id.cbSelect).run { visibility == View.VISIBLE && isChecked } })
        // While animals are selected, the add button shares them instead: the text numbers Nube
        // and Lola in upper case, leaves Pinta out, and selection ends afterwards.
        list.click(R.id.fabAddAnimal)
        val text = shared(list)
        assertTrue(text, text.contains("1. NUBE (Arete / ID: C3)") && text.contains("2. LOLA") && !text.contains("PINTA"))
        assertEquals(View.GONE, rows(rv)[0].findViewById<View>(R.id.cbSelect).visibility)

        // With nothing selected, multi-share asks for a choice; option 0 yields the filtered list,
        // which holds only Lola.
        list.click(R.id.btnFilterBovino)
        list.click(R.id.btnShareMulti)
        pick(0)
        val all = shared(list)
        assertTrue(all, all.contains("1. LOLA") && !all.contains("NUBE"))
    }

    /**
     * Finca El Roble has server id 7, and Potrero Norte belongs to it by server id. Finca Sur and
     * Potrero Sur have only local ids, with Potrero Sur pointing at local property 1.
     */
    private fun seedFarms() = bg {
        dao.insertProperty(OfflineProperty().apply { userId = 1; name = "Finca Sur" })
        dao.insertProperty(OfflineProperty().apply { userId = 1; name = "Finca El Roble"; serverId = 7 })
        dao.insertPasture(OfflinePasture().apply { name = "Potrero Norte"; serverId = 3; propertyServerId = 7 })
        dao.insertPasture(OfflinePasture().apply { name = "Potrero Sur"; propertyId = 1 })
    }

    /**
     * Held as a field so a test can recreate the form while a camera result is pending and then
     * read the new instance.
     */
    private lateinit var formScreen: ActivityController<LivestockFormActivity>

    private fun openForm(): LivestockFormActivity {
        val (list, _) = openList(0)
        list.click(R.id.fabAddAnimal)
        formScreen = follow(list, LivestockFormActivity::class.java)
        return formScreen.get()
    }

    /**
     * The four fields the form requires, in the same order as the error messages expected below.
     */
    private val required = listOf(R.id.tietName to "Lola", R.id.tietEarringNumber to "A1", R.id.actvSpecies to "Bovino", R.id.actvHealth to "Saludable")

    /**
     * Fills the required fields, saves, waits for the form to close and returns the JSON of the
     * newest queued record, which must be of type livestock.
     */
    private fun save(form: LivestockFormActivity): JSONObject {
        required.forEach { (id, v) -> form.type(id, v) }
        form.click(R.id.btnSave)
        waitFor { form.isFinishing }
        val record = bg { dao.getAllOfflineRecords() }.last()
        assertEquals("livestock", record.entityType)
        return JSONObject(record.jsonData)
    }

    @Test
    fun newAnimalWithDefaultPropertyPastureAndPhoto() {
        seedFarms()
        val first = openForm()
        // With no choice made, the form preselects Finca El Roble and its pasture Potrero Norte.
        waitFor { first.text(R.id.actvPasture) == "Potrero Norte" }
        assertEquals("Finca El Roble", first.text(R.id.actvProperty))
        allowCamera()
        first.click(R.id.btnTakePhoto)
        // The form is recreated before the photo is delivered, so the result must survive
        // recreation; the form is then read again from formScreen.
        capture(first) { formScreen.recreate().get() } // the camera outlives the form
        val form = formScreen.get()
        waitFor { form.findViewById<AutoCompleteTextView>(R.id.actvPasture).adapter != null }
        form.click(R.id.btnTakePhoto)
        capture(form, null)
        form.type(R.id.tietWeight, "410.5")
        val json = save(form)

        val saved = bg { dao.getAllLivestock() }.single()
        // The row keeps local property id 2 for Finca El Roble and server id 3 for its pasture.
        assertEquals(listOf(1, "Lola", "A1", 410.5, 2, 3), listOf(saved.userId, saved.name, saved.earringNumber, saved.weightKg, saved.propertyId, saved.pastureServerId))
        assertTrue(isPhoto(saved.image))
        // The queued JSON uses server ids 7 and 3 and the same image path as the saved row.
        assertEquals(listOf(7, 3, saved.image), listOf(json.get("property_id"), json.get("pasture_id"), json.get("image")))
    }

    @Test
    fun pickingAnotherPropertyClearsAndRefiltersThePasture() {
        seedFarms()
        val form = openForm()
        waitFor { form.text(R.id.actvPasture) == "Potrero Norte" }
        // Position 1 selects Finca Sur through the listener, as the dropdown would.
        form.findViewById<AutoCompleteTextView>(R.id.actvProperty).onItemClickListener.onItemClick(null, null, 1, 1)
        // The pasture clears at once; afterwards only Potrero Sur, the one pasture of Finca Sur,
        // is offered and filled in.
        assertEquals("", form.text(R.id.actvPasture))
        waitFor { form.text(R.id.actvPasture) == "Potrero Sur" }
        assertEquals(1, form.findViewById<AutoCompleteTextView>(R.id.actvPasture).adapter.count)
        val json = save(form)
        // Without server ids, the JSON falls back to local ids: property 1 and pasture 2.
        assertEquals(listOf(1, 2), listOf(json.get("property_id"), json.get("pasture_id")))
    }

    @Test
    fun formSavesNothingWithoutARequiredField() {
        val form = openForm()
        val errors = listOf("El nombre es requerido", "El número de arete / identificación es requerido", "Especie es requerida", "Estado de salud es requerido")
        // Each round blanks one required field and fills the others, so the error shown belongs to
        // that field alone.
        required.forEachIndexed { i, (id, _) ->
            required.forEach { (other, v) -> form.type(other, if (other == id) "" else v) }
            form.click(R.id.btnSave)
            assertEquals(errors[i], form.errorOf(id))
        }
        save(form) // the form's single executor would have run any earlier save first
        // Only the final, complete save produced a queued record and an animal.
        assertEquals(listOf(1, 1), bg { listOf(dao.getAllOfflineRecords().size, dao.getAllLivestock().size) })
    }

    private fun openDetail(): ActivityController<AnimalDetailActivity> {
        // Server id 8 lets the edit be checked for sending it. Local property 1 and pasture 2 are
        // Finca Sur and Potrero Sur once seedFarms has run.
        bg { dao.insertLivestock(animal("Lola", "A1", "Bovino", "Holstein").apply { serverId = 8; price = 1500.0; negotiable = 1; propertyId = 1; pastureId = 2 }) }
        val (list, rv) = openList(1)
        rows(rv)[0].performClick()
        val detail = follow(list, AnimalDetailActivity::class.java)
        waitFor { detail.get().text(R.id.tvDetailName) == "Lola" }
        return detail
    }

    @Test
    fun detailSharesAndEditsTheSameAnimal() {
        seedFarms()
        val screen = openDetail()
        val detail = screen.get()
        // vaccinated = 1 shows as Vacunación Completa, negotiable = 1 as Sí, and a missing
        // description as Sin descripción.
        assertEquals(listOf("Especie: Bovino", "Raza: Holstein", "2 años, 3 meses", "A1", "Enfermo", "Vacunación Completa", "$1500.0", "Sí", "Sin descripción"),
            listOf(R.id.tvDetailSpecies, R.id.tvDetailBreed, R.id.tvDetailAge, R.id.tvDetailEarringNumber, R.id.tvDetailHealthStatus,
                R.id.tvDetailVaccinated, R.id.tvDetailPrice, R.id.tvDetailNegotiable, R.id.tvDetailDescription).map { detail.text(it) })
        detail.click(R.id.btnShareAnimal)
        val text = shared(detail)
        assertTrue(text, listOf("*Nombre / Arete:* Lola", "*Raza:* Holstein", "*Edad:* 2 años, 3 meses", "*Vacunación:* Completa", "*Precio:* $1500.0", "*Negociable:* Sí").all { text.contains(it) })

        detail.click(R.id.btnEdit)
        val form = follow(detail, LivestockFormActivity::class.java).get()
        waitFor { form.text(R.id.tietName) == "Lola" }
        // The form reopens with the local property and pasture ids resolved to their names.
        assertEquals(listOf("A1", "Bovino", "Enfermo", "350.0", "Finca Sur", "Potrero Sur"),
            listOf(R.id.tietEarringNumber, R.id.actvSpecies, R.id.actvHealth, R.id.tietWeight, R.id.actvProperty, R.id.actvPasture).map { form.text(it) })
        form.type(R.id.tietWeight, "400")
        form.click(R.id.btnSave)
        waitFor { form.isFinishing }
        val saved = bg { dao.getAllLivestock() }.single()
        assertEquals(listOf(400.0, 1, 2), listOf(saved.weightKg, saved.propertyId, saved.pastureId))
        // The queued update carries server id 8, so it targets the animal already on the server.
        assertEquals(8, JSONObject(bg { dao.getAllOfflineRecords() }.single().jsonData).get("server_id"))
        screen.comeBack()
        // Coming back to the detail screen reloads the changed weight.
        waitFor { detail.text(R.id.tvDetailWeight) == "400.0 Kg" }
    }

    @Test
    fun galleryPhotoIsStoredQueuedAndLimited() {
        val screen = openDetail()
        val detail = screen.get()
        // Six photos already exist: frontal, arete and four otro. One more otro therefore reaches
        // the limit of five, and a single lateral completes three profile photos.
        bg { (listOf("frontal", "arete") + List(4) { "otro" }).forEach { type -> dao.insertLivestockPhoto(OfflineLivestockPhoto().apply { livestockId = 1; photoType = type; imagePath = "/x" }) } }
        allowCamera()

        detail.click(R.id.btnAddGalleryPhoto)
        // Choice 3 is the otro type, as the stored photoType confirms.
        pick(3)
        waitFor { shadowOf(detail).nextStartedActivity != null }
        capture(detail)
        val gallery = detail.findViewById<RecyclerView>(R.id.rvAnimalGallery)
        // Seven photos: the six seeded plus the new one.
        waitFor { gallery.adapter!!.itemCount == 7 }
        val photo = bg { dao.getPhotosForLivestock(1) }.last()
        assertTrue(photo.photoType == "otro" && isPhoto(photo.imagePath))
        // Only the new photo is queued, linked to local livestock id 1.
        val record = bg { dao.getAllOfflineRecords() }.single()
        assertEquals("livestock_photo", record.entityType)
        val json = JSONObject(record.jsonData)
        assertEquals(listOf(1, "otro", photo.imagePath), listOf(json.get("livestock_id"), json.get("photo_type"), json.get("image_path")))

        // Another otro photo would be the sixth, so a toast refuses it.
        detail.click(R.id.btnAddGalleryPhoto)
        pick(3)
        waitFor { ShadowToast.getTextOfLatestToast() == "Límite de 5 fotos de veterinario alcanzado" }

        detail.click(R.id.btnAddGalleryPhoto)
        // Choice 1 adds a lateral photo, the third profile photo. The screen is recreated before
        // capture, so the gallery is read from the new instance.
        pick(1)
        waitFor { shadowOf(detail).nextStartedActivity != null }
        capture(detail) { screen.recreate().get() } // the camera outlives the screen
        val again = screen.get()
        waitFor { again.findViewById<RecyclerView>(R.id.rvAnimalGallery).adapter!!.itemCount == 8 }
        val lateral = bg { dao.getPhotosForLivestock(1) }.last()
        assertTrue(lateral.photoType == "lateral" && isPhoto(lateral.imagePath))

        // A fourth profile photo is refused, and no camera activity is started.
        again.click(R.id.btnAddGalleryPhoto)
        pick(0)
        waitFor { ShadowToast.getTextOfLatestToast() == "Límite de 3 fotos de perfil alcanzado" }
        assertNull(shadowOf(again).peekNextStartedActivity())
    }
}
