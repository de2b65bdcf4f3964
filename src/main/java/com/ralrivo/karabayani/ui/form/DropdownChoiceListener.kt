/*
 * Records the answer to a plain, single-level dropdown, mapping spinner rows to the choices list
 * after a leading placeholder row. A real pick stores the choice under the question id and
 * highlights both the dropdown container and the question card. The placeholder row, or no
 * selection at all, stores null.
 */
package com.ralrivo.karabayani.ui.form

import android.util.Log
import android.view.View
import android.widget.AdapterView

import androidx.core.content.ContextCompat

import com.google.android.material.card.MaterialCardView
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.models.FormQuestion

/**
 * Listener pour un simple dropdown (nonCascade).
 * Gère la sélection d'une valeur avec accent visuel.
 */
class DropdownChoiceListener(
    private val choices: List<String>,
    private val activity: DynamicFormActivity,
    private val question: FormQuestion,
    private val dropdownContainer: MaterialCardView,
    private val card: MaterialCardView
) : AdapterView.OnItemSelectedListener {
    
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (position > 0) {
            // Row 0 is the placeholder, so row n maps to choices[n - 1]. For example, with choices
            // ["A", "B"], row 2 stores "B".
            val selectedValue = choices[position - 1]
            activity.onFieldValueChanged(question.id, selectedValue)
            
            dropdownContainer.strokeColor = ContextCompat.getColor(activity, R.color.form_accent_primary)
            card.strokeColor = ContextCompat.getColor(activity, R.color.form_accent_success)
            
            Log.d("DynamicFormActivity", "📋 dropdown ${question.id}: sélection = $selectedValue")
        } else {
            // Only the container border is reset here; the question card keeps the stroke color it
            // already had.
            activity.onFieldValueChanged(question.id, null)
            dropdownContainer.strokeColor = ContextCompat.getColor(activity, R.color.form_light_border)
        }
    }
    
    override fun onNothingSelected(parent: AdapterView<*>?) {
        activity.onFieldValueChanged(question.id, null)
    }
}
