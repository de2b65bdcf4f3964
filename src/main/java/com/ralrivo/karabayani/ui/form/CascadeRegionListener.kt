/*
 * Handles the region spinner, the first level of the cascade. A real pick writes the region code
 * into the shared selectedRegionCode holder, which the département and commune listeners read, and
 * stores the region name and code as fields. When showDepartement is set, it fills and enables the
 * département spinner and resets the commune spinner to a disabled placeholder. The placeholder
 * row clears the code and disables both lower spinners. Whenever a region had already been chosen,
 * each new pick first nulls the lower-level and combined values, so none outlive the region they
 * belonged to.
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
 * Listener pour le choix de la région (premier niveau du cascade Région/Dept/Commune).
 * Réinitialise les niveaux inférieurs et peuple le département si activé.
 */
class CascadeRegionListener(
    private val selectedRegionCode: Ref.ObjectRef<String?>,
    private val spinnerDept: Spinner?,
    private val spinnerCommune: Spinner?,
    private val regionCard: MaterialCardView,
    private val activity: DynamicFormActivity,
    private val question: FormQuestion,
    private val showDepartement: Boolean,
    private val deptCard: MaterialCardView?
) : AdapterView.OnItemSelectedListener {
    
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Once a region was chosen, changing it makes the département, commune and combined value stale.
        if (selectedRegionCode.element != null) listOf("_departement", "_departement_code", "_commune", "").forEach { activity.onFieldValueChanged("${question.id}$it", null) }
        // Placeholder row: both lower spinners get a single-item placeholder adapter and are
        // disabled, so no département or commune can be picked while no region is set.
        if (position == 0) {
            selectedRegionCode.element = null
            spinnerDept?.let {
                it.adapter = ArrayAdapter(
                    activity,
                    android.R.layout.simple_spinner_dropdown_item,
                    listOf("-- Sélectionner un département --")
                )
                it.isEnabled = false
            }
            spinnerCommune?.let {
                it.adapter = ArrayAdapter(
                    activity,
                    android.R.layout.simple_spinner_dropdown_item,
                    listOf("-- Sélectionner une commune --")
                )
                it.isEnabled = false
            }
            regionCard.strokeColor = ContextCompat.getColor(activity, R.color.divider)
            return
        }
        
        // Row n maps to regions[n - 1]. This holds only if the spinner lists regions in that
        // order after one placeholder row.
        val region = NigerGeoData.regions[position - 1]
        // Kept in the shared holder so the département and commune listeners look up their lists
        // within this region.
        selectedRegionCode.element = region.code
        regionCard.strokeColor = ContextCompat.getColor(activity, R.color.success)
        
        // Enregistrer la valeur
        activity.onFieldValueChanged("${question.id}_region", region.name)
        activity.onFieldValueChanged("${question.id}_region_code", region.code)
        
        // Peupler le niveau suivant
        if (showDepartement) {
            // Départements are listed by name after one placeholder row. The département listener
            // relies on this layout when it maps row n to index n - 1 of the same lookup.
            spinnerDept?.let { sp ->
                val departs = listOf("-- Sélectionner un département --") +
                        NigerGeoData.getDepartementsByRegion(region.code).map { it.name }
                sp.adapter = ArrayAdapter(
                    activity,
                    android.R.layout.simple_spinner_dropdown_item,
                    departs
                )
                sp.isEnabled = true
                deptCard?.strokeColor = ContextCompat.getColor(activity, R.color.divider)
                
                // Réinitialiser la commune
                spinnerCommune?.let {
                    it.adapter = ArrayAdapter(
                        activity,
                        android.R.layout.simple_spinner_dropdown_item,
                        listOf("-- Sélectionner une commune --")
                    )
                    it.isEnabled = false
                }
            }
        }
    }
    
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
