package com.ralrivo.karabayani.ui.submissions

/** Compare les triplets selon leur troisième valeur. */
class SortedByThirdComparator<T> : Comparator<Triple<String, String, Int>> {
    /**
     * Only the Int decides the order; triplets with equal third values compare as 0.
     */
    override fun compare(
        a: Triple<String, String, Int>,
        b: Triple<String, String, Int>,
    ) = compareValues(a.third, b.third)
}
