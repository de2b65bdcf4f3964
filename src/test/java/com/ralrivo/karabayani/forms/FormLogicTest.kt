/*
 * Tests form logic with no activity: FormulaEvaluator's arithmetic and number formatting, and the
 * two renderers drawing into a bare LinearLayout. UnifiedFormRenderer reads the "questions" layout
 * and DynamicFormRenderer reads the "fields" layout. The renderers are driven by typing, clicking
 * check boxes or calling setFieldValue. Each test then reads back dependent rows' visibility,
 * validate() and getFormData(). The last test runs GpsManager alone on the main looper's virtual
 * clock to check how its capture timeout behaves.
 */
package com.ralrivo.karabayani.forms

import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ContextThemeWrapper
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import com.google.android.material.textfield.TextInputLayout
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.ui.form.DynamicFormRenderer
import com.ralrivo.karabayani.ui.form.UnifiedFormRenderer
import com.ralrivo.karabayani.ui.form.managers.GpsManager
import com.ralrivo.karabayani.utils.FormulaEvaluator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FormLogicTest {

    /**
     * The renderers build Material views such as TextInputLayout, which need a themed context, so
     * the application is wrapped in the app theme.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Karabayani)
    /**
     * A new container for each test, because JUnit builds a new instance for each test method.
     */
    private val container = LinearLayout(context)

    @Test
    fun formulaReadsNegativeOperandsAfterSpacesAndNestedArguments() {
        val values = mapOf("a" to 3, "b" to -2)
        // 3 × −2 = −6: a substituted negative value is read as one operand after the spaces around
        // the operator.
        assertEquals(-6.0, FormulaEvaluator.evaluate("\${a} * \${b}", values)!!, 1e-9)
        // 3 − (−2) = 5, so the minus sign of b is kept apart from the subtraction.
        assertEquals(5.0, FormulaEvaluator.evaluate("\${a} - \${b}", values)!!, 1e-9)
        assertEquals(-6.0, FormulaEvaluator.evaluate("\${a} * (\${b})", values)!!, 1e-9)
        // 3 / (3 + 1) = 0.75, and round gives 1.
        assertEquals(1.0, FormulaEvaluator.evaluate("round(\${a} / (\${a} + 1))", values)!!, 1e-9)
        // The inner max(1, 2) = 2, then min(3, 2) = 2, so commas of a nested call do not split the
        // outer arguments.
        assertEquals(2.0, FormulaEvaluator.evaluate("min(\${a}, max(1, 2))", values)!!, 1e-9)
    }

    @Test
    fun formulaSquaresANegativeDifferenceValueOrFunctionResult() {
        val values = mapOf("a" to 3, "b" to 5, "c" to -2)
        // (3 − 5) = −2, and squaring the bracketed group gives 4.
        assertEquals(4.0, FormulaEvaluator.evaluate("(\${a} - \${b})^2", values)!!, 1e-9)
        // c is −2, and 4 shows the power applies to the whole substituted value, sign included.
        assertEquals(4.0, FormulaEvaluator.evaluate("\${c}^2", values)!!, 1e-9)
        // min(3, −2) = −2, and the power applies to the function's result: 4.
        assertEquals(4.0, FormulaEvaluator.evaluate("min(\${a}, \${c})^2", values)!!, 1e-9)
    }

    @Test
    fun formulaTotalAboveTheIntRangeKeepsItsValueWithoutDecimals() {
        // 3e9 is above Int.MAX_VALUE (2147483647); with 0 decimals it must print in full, without
        // an exponent or overflow.
        assertEquals("3000000000", FormulaEvaluator.formatNumber(3e9, 0))
        // 3e6 × 1000 = 3e9, and round must keep the value intact past the Int range.
        assertEquals(3e9, FormulaEvaluator.evaluate("round(\${t} * 1000)", mapOf("t" to 3e6))!!, 1e-9)
    }

    @Test
    fun integerEqualsConditionMatchesAndEmptiedMultipleChoiceIsRequired() {
        val renderer = UnifiedFormRenderer(context, container)
        renderer.renderForm("""{"questions":[
            {"id":"n","type":"integer","label":"N","position":1},
            {"id":"t","type":"text","label":"T","position":2,"conditions":[{"field":"n","operator":"equals","value":"42"}]},
            {"id":"m","type":"select_multiple","label":"M","required":true,"position":3,"choices":["A","B"]}]}""")
        // The integer field's text "42" must satisfy an equals condition whose value is the string
        // "42".
        container.findViewWithTag<EditText>("n").setText("42")
        assertEquals(View.VISIBLE, container.rowOf("t").visibility)

        // Each check box sits one level below the container's rows, so the search goes through the
        // children of every child group.
        val boxA = (0 until container.childCount).map { container.getChildAt(it) }.filterIsInstance<ViewGroup>()
            .flatMap { g -> (0 until g.childCount).map { g.getChildAt(it) } }.filterIsInstance<CheckBox>().first { it.text == "A" }
        boxA.performClick()
        // Checking and then unchecking leaves an empty selection, which the required rule must
        // reject just as it would before any click.
        boxA.performClick()
        // validate() returns a pair whose second part is the list of error messages, one per
        // failing field.
        assertEquals(listOf("M est requis"), renderer.validate().second)
    }

    @Test
    fun fieldsFormatDateTimeDependentsAndValues() {
        val renderer = DynamicFormRenderer(context, container)
        renderer.renderForm("""{"fields":[
            {"id":"dt","type":"datetime","label":"Quand","required":true},
            {"id":"c","type":"checkbox","label":"Eau","options":[{"value":"v1","label":"Puits"},{"value":"v2","label":"Forage"}]},
            {"id":"t","type":"text","label":"Détail","depends_on":{"field_id":"c","operator":"contains","value":"v2"}},
            {"id":"s","type":"select","label":"Choix","options":[{"value":"a","label":"Alpha"},{"value":"b","label":"Beta"}]}]}""")
        // Found by hint because this text field is a TextInputLayout placed directly in the
        // container.
        val detail = (0 until container.childCount).map { container.getChildAt(it) }
            .first { it is TextInputLayout && it.hint.toString() == "Détail" }
        assertEquals(View.GONE, detail.visibility)

        // Checking v2 makes the "contains" dependency true, showing the detail field.
        container.findViewWithTag<CheckBox>("v2").performClick()
        assertEquals(View.VISIBLE, detail.visibility)
        container.findViewWithTag<CheckBox>("v2").performClick()
        renderer.setFieldValue("c", listOf("v2"))
        // setFieldValue must also check the box and update dependents, just as a click does.
        assertEquals(View.VISIBLE, detail.visibility)
        renderer.setFieldValue("s", "b")
        // Position 2 for the second of the two options means the spinner lists one entry before
        // the options.
        assertEquals(2, (0 until container.childCount).map { container.getChildAt(it) }.filterIsInstance<ViewGroup>()
            .flatMap { g -> (0 until g.childCount).map { g.getChildAt(it) } }.filterIsInstance<Spinner>().single().selectedItemPosition)

        // A datetime answer is kept in two parts, dt_date and dt_time, and the required field is
        // valid only once both are set.
        assertTrue(renderer.validate() is DynamicFormRenderer.ValidationResult.Invalid)
        renderer.setFieldValue("dt_date", "01/02/2025")
        renderer.setFieldValue("dt_time", "10:00")
        assertTrue(renderer.validate() is DynamicFormRenderer.ValidationResult.Valid)
    }

    @Test
    fun preselectedRadioOptionIsTheAnswer() {
        val renderer = DynamicFormRenderer(context, container)
        renderer.renderForm("""{"fields":[{"id":"r","type":"radio","label":"Sexe","required":true,
            "options":[{"value":"f","label":"Femme","selected":true},{"value":"h","label":"Homme"}]}]}""")

        // The option marked selected counts as the answer, so the required radio passes with no
        // click.
        assertTrue(renderer.validate() is DynamicFormRenderer.ValidationResult.Valid)
        assertEquals("f", renderer.getFormData()["r"])
    }

    @Test
    fun isEmptyConditionHoldsOnceEveryBoxIsUnchecked() {
        UnifiedFormRenderer(context, container).renderForm("""{"questions":[
            {"id":"m","type":"select_multiple","label":"M","position":1,"choices":["A","B"]},
            {"id":"t","type":"text","label":"Pourquoi","position":2,"conditions":[{"field":"m","operator":"is_empty"}]}]}""")
        // The tag "m" is on the group holding the check boxes, so its direct children are
        // searched.
        val boxes = container.findViewWithTag<ViewGroup>("m")
        val boxA = (0 until boxes.childCount).map { boxes.getChildAt(it) }.filterIsInstance<CheckBox>().first { it.text == "A" }
        boxA.performClick()
        boxA.performClick()

        // Unchecking the only checked box makes the selection empty again, so is_empty holds and
        // the row shows.
        assertEquals(View.VISIBLE, container.rowOf("t").visibility)
    }

    @Test
    fun earlierCaptureTimeoutDoesNotAbortALaterCapture() {
        val app = RuntimeEnvironment.getApplication()
        // Fine location permission plus an enabled GPS provider let captureLocation get past its
        // checks and wait for a fix.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val errors = mutableListOf<String>()
        val callback = object : GpsManager.GpsCallback {
            override fun onLocationReceived(latitude: Double, longitude: Double, accuracy: Float) {}
            override fun onLocationError(error: String) { errors.add(error) }
            override fun onGpsDisabled() {}
        }
        val gps = GpsManager(app)
        gps.captureLocation(callback)
        // Ten seconds pass with no fix while the first capture waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        gps.stopCapture()
        // The second capture starts right after stopCapture; no fix is ever delivered.
        gps.captureLocation(callback)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        // Over the next 25 seconds no error may arrive, neither a timeout left over from the first
        // capture nor one from the second.
        assertEquals(emptyList<String>(), errors)
    }
}
