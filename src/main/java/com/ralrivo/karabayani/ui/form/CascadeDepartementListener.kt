/*
 * Handles the département spinner, the middle level of the cascade. It reads the region code
 * written by the region listener and writes the chosen département code into selectedDeptCode for
 * the commune listener. It also stores the département name and code as separate fields. When
 * showCommune is set, it refills and enables the commune spinner for the new département. The
 * placeholder row or a missing region clears the département code and disables the commune
 * spinner.
 */
package com.ralrivo.karabayani.ui.form

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

import androidx.core.content.ContextCompat

import com.google.android.material.card.MaterialCardView
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.models.FormQuestion
import com.ralrivo.karabayani.data.models.NigerGeoData

import kotlin.jvm.internal.Ref

/**
 * Listener pour le choix du département.
 * Active la commune et la peuple.
 */
class CascadeDepartementListener(
    private val selectedRegionCode: Ref.ObjectRef<String?>,
    private val selectedDeptCode: Ref.ObjectRef<String?>,
    private val spinnerCommune: Spinner?,
    private val deptCard: MaterialCardView?,
    private val activity: DynamicFormActivity,
    private val question: FormQuestion,
    private val showCommune: Boolean,
    private val communeCard: MaterialCardView?
) : AdapterView.OnItemSelectedListener {
    
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Once a département was chosen, changing it makes the commune and combined value stale.
        if (selectedDeptCode.element != null) listOf("_commune", "").forEach { activity.onFieldValueChanged("${question.id}$it", null) }
        // Without a region code there is no list to index, so this case is handled like the
        // placeholder row: the code is cleared and the commune spinner is reduced to a disabled,
        // placeholder-only list.
        if (position == 0 || selectedRegionCode.element == null) {
            selectedDeptCode.element = null
            spinnerCommune?.let {
                it.adapter = ArrayAdapter(
                    activity,
                    android.R.layout.simple_spinner_dropdown_item,
                    listOf("-- Sélectionner une commune --")
                )
                it.isEnabled = false
            }
            deptCard?.strokeColor = ContextCompat.getColor(activity, R.color.divider)
            return
        }
        
        // Row n maps to depts[n - 1] because the region listener fills this spinner with one
        // placeholder followed by the names from this same list, in order. For example, row 2
        // selects the second département of the region.
        val depts = NigerGeoData.getDepartementsByRegion(selectedRegionCode.element!!)
        val dept = depts[position - 1]
        // The commune listener reads this code when a commune is picked, so it must hold the
        // département whose communes are loaded below.
        selectedDeptCode.element = dept.code
        deptCard?.strokeColor = ContextCompat.getColor(activity, R.color.success)
        
        // Enregistrer
        activity.onFieldValueChanged("${question.id}_departement", dept.name)
        activity.onFieldValueChanged("${question.id}_departement_code", dept.code)
        
        // Peupler la commune
        if (showCommune) {
            // The placeholder goes first so that commune rows line up with the commune listener's
            // position - 1 lookup. The commune card border returns to neutral because no commune
            // is chosen yet for this département.
            spinnerCommune?.let { sp ->
                val communes = listOf("-- Sélectionner une commune --") +
                        NigerGeoData.getCommunesByDepartement(selectedRegionCode.element!!, dept.code)
                sp.adapter = ArrayAdapter(
                    activity,
                    android.R.layout.simple_spinner_dropdown_item,
                    communes
                )
                sp.isEnabled = true
                communeCard?.strokeColor = ContextCompat.getColor(activity, R.color.divider)
            }
        }
    }
    
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
