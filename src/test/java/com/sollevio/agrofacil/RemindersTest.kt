/*
 * Takes one reminder through its whole life in the native screens. It is created from the form
 * with a date picked in a dialog, ticked into the Completados tab, edited, ticked back to
 * Pendientes and deleted by long press. cards() counts as reminder cards only the container
 * children that hold the checkbox. emptyText() reads the first child as the tab's empty message,
 * or null when that child is not a TextView. Each step is checked in the list after comeBack and,
 * for stored state, in the reminders and offline-record tables.
 */
package com.sollevio.agrofacil

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class RemindersTest : AppTest() {
    private fun RemindersMainActivity.cards(): List<View> {
        val container = findViewById<LinearLayout>(R.id.llRemindersContainer)
        // Other children of the container are filtered out because they lack cbReminder.
        return (0 until container.childCount).map { container.getChildAt(it) }
            .filter { it.findViewById<View>(R.id.cbReminder) != null }
    }

    private fun RemindersMainActivity.titles() = cards().map { it.findViewById<TextView>(R.id.tvReminderTitle).text.toString() }

    private fun RemindersMainActivity.emptyText() =
        findViewById<LinearLayout>(R.id.llRemindersContainer).let { (it.getChildAt(0) as? TextView)?.text?.toString() }

    private fun reminders() = bg { dao.getAllReminders() }

    @Test
    fun createCompleteEditAndDeleteReminder() {
        setActiveUser(1)
        val dashboard = start(NativeDashboardActivity::class.java).get()
        dashboard.click(R.id.btnGoReminders)
        val listCtl = follow(dashboard, RemindersMainActivity::class.java)
        val list = listCtl.get()
        list.click(R.id.fabAddReminder)
        val form = follow(list, ReminderFormActivity::class.java).get()
        form.type(R.id.tietReminderTitle, "Vacunar terneros")
        form.type(R.id.actvReminderType, "Inyección / Vacunas")
        form.click(R.id.tietReminderDueDate)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from 0, so month 4 is May and the field must read 2030-05-20.
        picker.updateDate(2030, 4, 20)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("picked date") { form.text(R.id.tietReminderDueDate) == "2030-05-20" }
        form.click(R.id.btnSaveReminder)
        waitFor("form closes") { form.isFinishing }

        listCtl.comeBack()
        waitFor("pending card") { list.titles() == listOf("Vacunar terneros") }
        assertEquals("Fecha: 2030-05-20", list.cards()[0].findViewById<TextView>(R.id.tvReminderDueDate).text.toString())
        // Ticking the box marks the reminder completed and takes it out of the pending tab.
        list.cards()[0].findViewById<CheckBox>(R.id.cbReminder).performClick()
        waitFor("moved out of Pendientes") { list.emptyText() == "No tienes recordatorios pendientes." }
        list.click(R.id.btnTabCompleted)
        waitFor("in Completados") { list.titles() == listOf("Vacunar terneros") }
        assertTrue(list.cards()[0].findViewById<CheckBox>(R.id.cbReminder).isChecked)

        list.cards()[0].performClick()
        val edit = follow(list, ReminderFormActivity::class.java).get()
        // Tapping a card opens the form with that reminder's id as reminder_id.
        assertEquals(reminders().single().id, edit.intent.getIntExtra("reminder_id", 0))
        waitFor("form filled") { edit.text(R.id.tietReminderTitle) == "Vacunar terneros" }
        edit.type(R.id.tietReminderTitle, "Vacunar vacas")
        edit.click(R.id.btnSaveReminder)
        waitFor("edit closes") { edit.isFinishing }
        listCtl.comeBack()
        waitFor("edited card") { list.titles() == listOf("Vacunar vacas") }
        // isCompleted is still 1, so saving the edit kept the completed state set earlier.
        assertEquals(listOf("Vacunar vacas" to 1), reminders().map { it.title to it.isCompleted })
        // Not on the server yet: the toggle and the edit replaced the one queued record
        assertEquals(listOf("Vacunar vacas"), bg { dao.getAllOfflineRecords() }.map { JSONObject(it.jsonData).getString("title") })

        // Unticking in Completados sends the reminder back to Pendientes.
        list.cards()[0].findViewById<CheckBox>(R.id.cbReminder).performClick()
        waitFor("moved out of Completados") { list.emptyText() == "No tienes recordatorios completados." }
        list.click(R.id.btnTabPending)
        waitFor("pending again") { list.titles() == listOf("Vacunar vacas") }

        // A long press asks for confirmation, and the positive button deletes the reminder.
        list.cards()[0].performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("removed") { list.emptyText() == "No tienes recordatorios pendientes." }
        assertEquals(0, reminders().size)
    }
}
