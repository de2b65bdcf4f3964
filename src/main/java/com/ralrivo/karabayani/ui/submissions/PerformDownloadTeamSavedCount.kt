/*
 * Saves the downloaded team submissions into the local database through dbHelper and returns the
 * count saveServerSubmissions reports.
 */
package com.ralrivo.karabayani.ui.submissions

import com.ralrivo.karabayani.data.remote.TeamSubmissionsResponse

internal class PerformDownloadTeamSavedCount(
    private val activity: SubmissionsListActivity,
    private val response: TeamSubmissionsResponse
) {
    suspend operator fun invoke(): Int {
        return activity.dbHelper.saveServerSubmissions(response.submissions)
    }
}
