/*
 * Orders submissions newest first by comparing collectedAt with the arguments swapped, so null
 * dates sort last.
 */
package com.ralrivo.karabayani.ui.dashboard

import com.ralrivo.karabayani.data.local.Submission

class RecentCollectionsComparator<T> : Comparator<Submission> {
    override fun compare(a: Submission, b: Submission): Int {
        return compareValues(b.collectedAt, a.collectedAt)
    }
}
