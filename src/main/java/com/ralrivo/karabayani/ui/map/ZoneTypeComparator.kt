/*
 * Orders campaign zones by type rank, with campaign first, then group, then agent; zones of the
 * same type compare as equal, so a stable sort keeps their existing relative order.
 */
package com.ralrivo.karabayani.ui.map

import com.ralrivo.karabayani.data.models.CampaignZone
import com.ralrivo.karabayani.data.models.ZoneType

/**
 * Comparator pour trier les zones par type
 */
class ZoneTypeComparator : Comparator<CampaignZone> {
    override fun compare(a: CampaignZone, b: CampaignZone): Int {
        val aVal = when (a.type) {
            ZoneType.CAMPAIGN -> 0
            ZoneType.GROUP -> 1
            ZoneType.AGENT -> 2
        }
        val bVal = when (b.type) {
            ZoneType.CAMPAIGN -> 0
            ZoneType.GROUP -> 1
            ZoneType.AGENT -> 2
        }
        return compareValues(aVal, bVal)
    }
}
