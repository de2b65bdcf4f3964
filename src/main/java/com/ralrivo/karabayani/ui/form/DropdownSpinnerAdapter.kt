/*
 * Styles a spinner whose first row is a hint placeholder. The closed view shows row 0 in the hint
 * color while it is still the selected row. The open list grays row 0 and tints the background of
 * the selected real row. getView takes the selection from the parent view, while getDropDownView
 * takes it from the spinner passed to the constructor.
 */
package com.ralrivo.karabayani.ui.form

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.ralrivo.karabayani.R

/**
 * Adapter personnalisé pour le Spinner,
 * affiche le texte avec padding et le hint en gris.
 */
class DropdownSpinnerAdapter(
    activity: DynamicFormActivity,
    displayChoices: List<String>,
    private val spinner: Spinner
) : ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, displayChoices) {
    
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The cast relies on simple_spinner_item having a TextView as its root view.
        val view = super.getView(position, convertView, parent) as TextView
        view.textSize = 15f
        view.setPadding(0, 16, 0, 16)
        
        if (position == 0) {
            // If parent is not a Spinner, the safe call yields null, which is not 0, so row 0 then
            // gets the primary text color.
            val spinner = parent as? Spinner
            if (spinner?.selectedItemPosition == 0) {
                view.setTextColor(ContextCompat.getColor(view.context, R.color.form_text_hint))
            } else {
                view.setTextColor(ContextCompat.getColor(view.context, R.color.form_text_primary))
            }
        } else {
            view.setTextColor(ContextCompat.getColor(view.context, R.color.form_text_primary))
        }
        return view
    }
    
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getDropDownView(position, convertView, parent) as TextView
        view.textSize = 15f
        view.setPadding(24, 16, 24, 16)
        view.setTextColor(ContextCompat.getColor(view.context, R.color.form_text_primary))
        
        if (position == 0) {
            view.setTextColor(ContextCompat.getColor(view.context, R.color.form_text_hint))
        }
        
        // Highlight de l'item sélectionné
        val selectedPos = spinner.selectedItemPosition
        // Only real choices are tinted; while the placeholder is selected, no row is highlighted.
        // Both branches set a background because convertView may be a reused row that still
        // carries the tint.
        if (position == selectedPos && position > 0) {
            view.setBackgroundColor(ContextCompat.getColor(view.context, R.color.form_chip_selected_bg))
        } else {
            view.setBackgroundColor(Color.WHITE)
        }
        
        return view
    }
}
