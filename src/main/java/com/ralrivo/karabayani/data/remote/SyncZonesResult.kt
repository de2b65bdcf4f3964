/*
 * Sealed outcome of a zone sync, so a `when` over it must handle both Success and Error to be
 * exhaustive.
 */
package com.ralrivo.karabayani.data.remote

import com.ralrivo.karabayani.data.models.CampaignZone
import com.ralrivo.karabayani.data.models.ZoneBounds

/**
 * Résultat de la synchronisation des zones
 */
sealed class SyncZonesResult {
    /**
     * Bounds is nullable, so callers must cope with a success that has no bounds.
     */
    data class Success(
        val zones: List<CampaignZone>,
        val campaignId: Int,
        val campaignName: String,
        val bounds: ZoneBounds?
    ) : SyncZonesResult()

    data class Error(val message: String) : SyncZonesResult()
}
