package com.ralrivo.karabayani.utils

import android.util.Log
import java.text.DecimalFormat
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sqrt

/**
 * Évaluateur de formules pour les calculs automatiques
 *
 * Supporte les opérations mathématiques de base et les fonctions simples
 * Les variables sont au format ${nom_variable}
 */
object FormulaEvaluator {

    private const val TAG = "FormulaEvaluator"

    // Pattern pour extraire les variables au format ${variable}
    private val variablePattern = Regex("""\$?\{([^}]+)\}""")

    /**
     * Évalue une formule avec les valeurs fournies
     *
     * @param formula La formule à évaluer (ex: "${weight} / (${height} * ${height}) * 10000")
     * @param values Map des valeurs disponibles (nom_champ → valeur)
     * @return Résultat de l'évaluation ou null si erreur
     */
    fun evaluate(formula: String, values: Map<String, Any?>): Double? {
        // Any parse failure also yields null. This includes an unclosed parenthesis, an unknown
        // token or an empty formula.
        return try {
            Log.d(TAG, "Évaluation formule: $formula")
            Log.d(TAG, "Valeurs disponibles: $values")

            // Remplacer les variables par leurs valeurs
            var processedFormula = formula

            // Extraire toutes les variables de la formule
            val variableMatches = variablePattern.findAll(formula)
            // Missing or unconvertible variables count as 0.0. A repeated variable is replaced
            // everywhere at its first match, so later matches of it change nothing.
            for (match in variableMatches) {
                val fullMatch = match.value // ${variable}
                val varName = match.groupValues[1] // variable

                // Récupérer la valeur numérique
                val value = getNumericValue(values[varName])

                // Remplacer dans la formule
                processedFormula = processedFormula.replace(
                    fullMatch,
                    if (value < 0) "($value)" else value.toString()
                )

                Log.d(TAG, "Variable $varName = $value")
            }

            Log.d(TAG, "Formule traitée: $processedFormula")

            // Évaluer l'expression mathématique
            val result = evaluateExpression(processedFormula)

            Log.d(TAG, "Résultat: $result")

            // Vérifier si le résultat est valide
            if (result.isNaN() || result.isInfinite()) {
                // Division by zero gives Infinity or NaN, not an exception, and is reported as
                // null here.
                Log.w(TAG, "Résultat invalide (NaN ou Infinite)")
                null
            } else {
                result
            }

        } catch (e: Exception) {
            Log.e(TAG, "Erreur lors de l'évaluation: ${e.message}", e)
            null
        }
    }

    /**
     * Évalue une expression mathématique simple
     * Supporte: +, -, *, /, ^, sqrt(), abs(), min(), max(), round(), ceil(), floor()
     */
    private fun evaluateExpression(expression: String): Double {
        // Spaces are dropped so that a negative operand after "* " or "- " reads as unary.
        var expr = expression.filterNot { it.isWhitespace() }

        // Gérer les fonctions spéciales
        expr = processFunctions(expr)

        // Gérer les parenthèses ; une fonction dont l'argument contenait un groupe est traitée
        // une fois ce groupe réduit.
        while (expr.contains("(")) {
            // The last opening parenthesis is always the innermost group, so the first closing one
            // after it closes that group. Each group is reduced to a number and spliced back until
            // no "(" remains.
            val start = expr.lastIndexOf("(")
            val end = expr.indexOf(")", start)

            if (end == -1) {
                throw IllegalArgumentException("Parenthèse non fermée")
            }

            val subExpr = expr.substring(start + 1, end)
            val subResult = evaluateSimple(subExpr)

            expr = processFunctions(expr.substring(0, start) + asOperand(subResult) + expr.substring(end + 1))
        }

        return evaluateSimple(expr)
    }

    /**
     * Un résultat négatif est noté "~" pour rester un seul opérande (ex: devant "^") ;
     * evaluateSimple le relit comme un signe moins.
     */
    private fun asOperand(value: Double): String = if (value < 0) "~${-value}" else value.toString()

    /**
     * Traite les fonctions spéciales (sqrt, abs, min, max, round, etc.)
     */
    private fun processFunctions(expr: String): String {
        var result = expr

        // Fonctions supportées : nom, pattern et calcul à partir des arguments évalués
        val functions = listOf(
            Triple("round", Regex("""round\(([^()]+)\)"""), { args: List<Double> -> args[0].roundToLong().toDouble() }),
            Triple("abs", Regex("""abs\(([^()]+)\)"""), { args: List<Double> -> abs(args[0]) }),
            Triple("sqrt", Regex("""sqrt\(([^()]+)\)"""), { args: List<Double> -> sqrt(args[0]) }),
            Triple("ceil", Regex("""ceil\(([^()]+)\)"""), { args: List<Double> -> ceil(args[0]) }),
            Triple("floor", Regex("""floor\(([^()]+)\)"""), { args: List<Double> -> floor(args[0]) }),
            Triple("min", Regex("""min\(([^,()]+),([^()]+)\)"""), { args: List<Double> -> minOf(args[0], args[1]) }),
            Triple("max", Regex("""max\(([^,()]+),([^()]+)\)"""), { args: List<Double> -> maxOf(args[0], args[1]) })
        )

        // Functions are reduced before the parentheses are handled. Each argument is evaluated on
        // its own, and the call is replaced by its numeric result: "max(2,5)*3" becomes "5.0*3",
        // and a negative result is written with "~" like a negative group ("min(-2,5)" gives "~2.0").
        // The passes repeat until nothing changes, so a call that held another one ("min(a,max(b,c))")
        // is reduced once its inner call is.
        var before: String
        do {
            before = result
            for ((_, pattern, fn) in functions) {
                // Remplacer les appels un par un, en recherchant à nouveau après chaque remplacement
                var match = pattern.find(result)
                while (match != null) {
                    val args = match.groupValues.drop(1).map { evaluateExpression(it.trim()) }
                    val funcResult = fn(args)
                    result = pattern.replaceFirst(result, asOperand(funcResult))
                    match = pattern.find(result)
                }
            }
        } while (result != before)

        return result
    }

    /**
     * Évalue une expression simple (sans parenthèses)
     */
    private fun evaluateSimple(expression: String): Double {
        var expr = expression.trim()

        // Gérer le cas du signe unaire (ex: -5)
        if (expr.startsWith("-")) {
            // A leading minus becomes a subtraction from zero: "-2*3" turns into "0-2*3", which
            // gives -6.
            expr = "0$expr"
        }

        // Addition et soustraction (de droite à gauche)
        var pos = expr.length - 1
        var depth = 0

        // Splitting at the rightmost operator makes each level left-associative: "8-3-2" splits
        // into "8-3" and "2", giving 3. The same holds below: "8/4/2" gives 1 and "2^3^2" gives
        // 64.
        while (pos >= 0) {
            val c = expr[pos]

            if (c == ')') depth++
            if (c == '(') depth--

            if (depth == 0 && (c == '+' || c == '-')) {
                // Vérifier que ce n'est pas un signe unaire
                if (pos > 0 && expr[pos - 1] !in listOf('*', '/', '^', '+', '-', 'e', 'E')) {
                    val left = evaluateSimple(expr.substring(0, pos))
                    val right = evaluateSimple(expr.substring(pos + 1))

                    return if (c == '+') left + right else left - right
                }
            }

            pos--
        }

        // Multiplication et division
        pos = expr.length - 1
        depth = 0

        while (pos >= 0) {
            val c = expr[pos]

            if (c == ')') depth++
            if (c == '(') depth--

            if (depth == 0 && (c == '*' || c == '/')) {
                val left = evaluateSimple(expr.substring(0, pos))
                val right = evaluateSimple(expr.substring(pos + 1))

                return if (c == '*') left * right else left / right
            }

            pos--
        }

        // Exposant
        pos = expr.length - 1
        depth = 0

        while (pos >= 0) {
            val c = expr[pos]

            if (c == ')') depth++
            if (c == '(') depth--

            if (depth == 0 && c == '^') {
                val base = evaluateSimple(expr.substring(0, pos))
                val exponent = evaluateSimple(expr.substring(pos + 1))

                return base.pow(exponent)
            }

            pos--
        }

        // C'est un nombre, on le convertit
        return (if (expr.startsWith("~")) "-" + expr.drop(1) else expr).toDoubleOrNull() ?: throw IllegalArgumentException("Expression invalide: $expr")
    }

    /**
     * Évalue la formule puis formate et arrondit le résultat
     * @param formula La formule à évaluer
     * @param values Map des valeurs disponibles
     * @param decimalPlaces Nombre de décimales à afficher
     * @return Chaîne formatée, ou "--" si erreur
     */
    fun evaluateAndFormat(
        formula: String,
        values: Map<String, Any?>,
        decimalPlaces: Int = 2
    ): String {
        // "--" covers every failure, including NaN or infinite results.
        val result = evaluate(formula, values) ?: return "--"

        return formatNumber(result, decimalPlaces)
    }

    /**
     * Formate un nombre avec le nombre de décimales spécifié
     */
    fun formatNumber(value: Double, decimalPlaces: Int): String {
        // roundToLong rounds ties upward (2.5 gives 3, -2.5 gives -2) and throws on NaN.
        // DecimalFormat rounds half-even (0.125 gives "0.12") and uses the default locale's
        // decimal separator.
        return if (decimalPlaces <= 0) {
            // Pas de décimales, arrondir à l'entier
            value.roundToLong().toString()
        } else {
            // Créer un pattern avec le nombre de décimales
            val pattern = StringBuilder("0.")
            // For example, 3 places gives the pattern "0.000".
            repeat(decimalPlaces) { pattern.append("0") }

            DecimalFormat(pattern.toString()).format(value)
        }
    }

    /**
     * Extrait les variables d'une formule
     */
    fun extractVariables(formula: String): List<String> {
        return variablePattern.findAll(formula)
            .map { it.groupValues[1] }
            .toList()
    }

    /**
     * Obtient les champs dépendants d'une formule
     */
    fun getDependencies(formula: String): Set<String> {
        // Duplicates collapse here, while extractVariables keeps them in formula order.
        return extractVariables(formula).toSet()
    }

    /**
     * Fonction utilitaire pour obtenir une valeur numérique depuis différents types
     */
    private fun getNumericValue(value: Any?): Double {
        // true counts as 1.0 and false as 0.0. Null, unparsable strings and other types all count
        // as 0.0.
        return when (value) {
            null -> 0.0
            is Number -> value.toDouble()
            is String -> value.toDoubleOrNull() ?: 0.0
            is Boolean -> if (value) 1.0 else 0.0
            else -> {
                Log.w(TAG, "Type non supporté pour conversion numérique: ${value::class.java}")
                0.0
            }
        }
    }
}
