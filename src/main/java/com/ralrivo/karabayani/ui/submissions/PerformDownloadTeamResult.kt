/*
 * Fetches the team's submissions from ApiService for the given group code and the activity's
 * supervisorId, passing its Result back unwrapped.
 */
package com.ralrivo.karabayani.ui.submissions

import com.ralrivo.karabayani.data.remote.ApiService
import com.ralrivo.karabayani.data.remote.TeamSubmissionsResponse

internal class PerformDownloadTeamResult(
    private val currentGroupCode: String,
    private val activity: SubmissionsListActivity
) {
    suspend operator fun invoke(): Result<TeamSubmissionsResponse> {
        return ApiService.getTeamSubmissions(currentGroupCode, activity.supervisorId)
    }
}
