/*
 * Tests ZoneRepository.syncZones against the stub server, with campaign 12 active under group code
 * ZND24SANTE01. A successful sync for agent 203 must return only the zones that agent gets,
 * together with bounds, and cache the same zones. An unknown group code must return the server's
 * message as an error and leave the cache empty.
 */
package com.ralrivo.karabayani.map

import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.models.ZoneType
import com.ralrivo.karabayani.data.remote.SyncZonesResult
import com.ralrivo.karabayani.data.remote.ZoneRepository
import com.ralrivo.karabayani.testing.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ZoneRepositoryTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun zonesSyncedFromTheServerAreCachedForTheActiveCampaign() = runBlocking {
        StubServer.start(app)
        DatabaseHelper(app).setActiveCampaign(12, "ZND24SANTE01", "Campagne")
        val repository = ZoneRepository(app)

        val result = repository.syncZones("ZND24SANTE01", 203) as SyncZonesResult.Success

        // Agent 203 gets the campaign and group zones and its own sector, not agent 201's.
        assertEquals(listOf(401, 402, 404), result.zones.map { it.id }.sorted())
        // Checks the north edge of the bounds, within a tolerance of 1e-9.
        assertEquals(13.88, result.bounds!!.north, 1e-9)
        val cached = repository.getActiveZones()
        assertEquals(listOf(401, 402, 404), cached.map { it.id }.sorted())
        assertEquals(ZoneType.AGENT, cached.single { it.id == 404 }.type)
        // The agent's sector polygon is read back from the cache as five GeoPoints.
        assertEquals(5, cached.single { it.id == 404 }.polygonGeoPoints.size)
    }

    @Test
    fun unknownGroupCodeGivesTheServersMessageAndCachesNothing() = runBlocking {
        StubServer.start(app)
        DatabaseHelper(app).setActiveCampaign(12, "ZND24SANTE01", "Campagne")
        val repository = ZoneRepository(app)

        val result = repository.syncZones("XXXXXXXXXXXX", 203)

        // The result is compared by equality, so the error message must match the server's text
        // exactly.
        assertEquals(SyncZonesResult.Error("Code de groupe invalide ou inconnu"), result)
        assertTrue(repository.getActiveZones().isEmpty())
    }
}
