/*
 * A callable bound to one choice of a select_one question; invoking it makes that choice the
 * selected one. It checks only the matching radio button and gives the matching choice card the
 * accent stroke and fill, while every other card gets the neutral look. It then writes the choice
 * into the shared selectedValue holder and reports it to the activity. The Int returned is the
 * result of Log.d, which lets the class satisfy the () -> Int type.
 */
package com.ralrivo.karabayani.ui.form

import android.graphics.Color
import android.util.Log

import com.google.android.material.card.MaterialCardView
import com.google.android.material.radiobutton.MaterialRadioButton
import com.ralrivo.karabayani.data.models.FormQuestion

import kotlin.jvm.internal.Ref

/**
 * Lambda pour sélectionner un choix dans un select_one (radio).
 * Update les RadioButtons et les cards visuelles.
 */
internal class SelectThisChoice(
    private val radioButtons: Map<String, MaterialRadioButton>,
    private val selectedValue: Ref.ObjectRef<String?>,
    private val choice: String,
    private val activity: DynamicFormActivity,
    private val question: FormQuestion,
    private val card: MaterialCardView,
    private val accentColor: Int,
    private val choiceCards: Map<String, MaterialCardView>
) : () -> Int {
    
    override fun invoke(): Int {
        // Update UI buttons
        for ((key, rb) in radioButtons) {
            // Every button is set on each call, so the previously checked one is unchecked without
            // being tracked. Cards are looked up by the same key, and a key with no card is
            // skipped.
            rb.isChecked = (key == choice)
            // Update visual state of cards
            choiceCards[key]?.let { c ->
                if (key == choice) {
                    c.strokeColor = accentColor
                    c.strokeWidth = 2
                    c.setCardBackgroundColor(activity.adjustAlpha(accentColor, 0.06f))
                } else {
                    c.strokeColor = Color.parseColor("#E5E7EB")
                    c.strokeWidth = 1
                    c.setCardBackgroundColor(Color.parseColor("#F9FAFB"))
                }
            }
        }
        
        // Store value
        selectedValue.element = choice
        activity.onFieldValueChanged(question.id, choice)
        
        // Update card border color
        card.strokeColor = accentColor
        
        return Log.d("DynamicFormActivity", "📻 select_one ${question.id}: sélection = $choice")
    }
}
