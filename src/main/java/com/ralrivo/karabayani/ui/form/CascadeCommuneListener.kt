/*
 * Handles the commune spinner, the last level of the region/département/commune cascade. It reads
 * the region and département codes that the other two cascade listeners write into shared Ref
 * holders. On a real pick it stores the commune under "<id>_commune", then stores the combined
 * answer under the question id, in the shape chosen by storeFormat. Both codes must be set before
 * a non-placeholder row is picked, because the lookups below assert them non-null.
 */
package com.ralrivo.karabayani.ui.form

import android.view.View
import android.widget.AdapterView

import androidx.core.content.ContextCompat

import com.google.android.material.card.MaterialCardView
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.models.FormQuestion
import com.ralrivo.karabayani.data.models.NigerGeoData

import kotlin.jvm.internal.Ref

/**
 * Listener pour le choix de la commune (dernier niveau du cascade).
 */
class CascadeCommuneListener(
    private val communeCard: MaterialCardView?,
    private val activity: DynamicFormActivity,
    private val selectedRegionCode: Ref.ObjectRef<String?>,
    private val selectedDeptCode: Ref.ObjectRef<String?>,
    private val question: FormQuestion
) : AdapterView.OnItemSelectedListener {
    
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Row 0 is the placeholder. It only resets the border and records nothing, so a commune
        // stored earlier stays until a higher-level listener nulls it.
        if (position == 0) {
            communeCard?.strokeColor = ContextCompat.getColor(activity, R.color.divider)
            return
        }
        
        val communes = NigerGeoData.getCommunesByDepartement(
            selectedRegionCode.element!!, 
            selectedDeptCode.element!!
        )
        // Row n maps to communes[n - 1], which holds only if the spinner shows this same list
        // after one placeholder row, as the département listener builds it. For example, row 3
        // selects the third commune.
        val commune = communes[position - 1]
        communeCard?.strokeColor = ContextCompat.getColor(activity, R.color.success)
        activity.onFieldValueChanged("${question.id}_commune", commune)
        
        // Construire la valeur finale selon storeFormat
        val storeFormat = question.storeFormat ?: "all"
        val regName = NigerGeoData.getRegionByCode(selectedRegionCode.element!!)?.name
        val deptName = NigerGeoData.getDepartementByCode(
            selectedRegionCode.element!!, 
            selectedDeptCode.element!!
        )?.name
        
        // "last" stores only the commune name, and "path" stores a single text such as "Region /
        // Dept / Commune". Any other value, including a missing storeFormat defaulted to "all",
        // stores a nested map holding the region and département codes and names plus the commune.
        val fullValue = when (storeFormat) {
            "last" -> commune
            "path" -> "$regName / $deptName / $commune"
            else -> mapOf(
                "region" to mapOf("code" to selectedRegionCode.element, "name" to regName),
                "departement" to mapOf("code" to selectedDeptCode.element, "name" to deptName),
                "commune" to commune
            )
        }
        
        activity.onFieldValueChanged(question.id, fullValue)
    }
    
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
