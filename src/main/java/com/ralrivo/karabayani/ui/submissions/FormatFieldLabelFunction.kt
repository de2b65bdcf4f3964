/*
 * Capitalizes a label's first character with French title-case rules when it is lowercase and
 * keeps the rest unchanged, so "nom du champ" becomes "Nom du champ"; an empty string is returned
 * as is.
 */
package com.ralrivo.karabayani.ui.submissions

import java.util.Locale

internal object FormatFieldLabelFunction : (String) -> CharSequence {
    override fun invoke(word: String): String =
        when {
            word.isNotEmpty() -> {
                "${if (word[0].isLowerCase()) {
                    word[0].titlecase(
                        Locale.FRANCE,
                    )
                } else {
                    word[0].toString()
                }}${word.substring(1)}"
            }
            else -> word
        }
}
