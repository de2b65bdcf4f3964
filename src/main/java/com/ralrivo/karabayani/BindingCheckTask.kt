/*
 * Asks ApiService synchronously whether the current agent is bound for the given role. It then
 * posts the result to MainActivity's UI thread, which shows the unbound dialog only when the
 * status says not bound.
 */
package com.ralrivo.karabayani

import android.util.Log
import com.ralrivo.karabayani.data.models.CurrentUserInfo
import com.ralrivo.karabayani.data.remote.ApiService

// Remote binding check task
class BindingCheckTask(
    private val currentUser: CurrentUserInfo,
    private val userRole: String,
    private val activity: MainActivity
) : () -> Unit {

    override fun invoke() {
        val status = ApiService.checkBinding(currentUser.agentId, userRole)
        activity.runOnUiThread {
            // Cleared before either branch, so a failed check also resets the flag.
            activity.isCheckingBinding = false
            status.onSuccess { bindingStatus ->
                Log.d("MainActivity", "Binding check: isBound=${bindingStatus.isBound}, reason=${bindingStatus.reason}")
                if (!bindingStatus.isBound) {
                    activity.showUnboundDialog(bindingStatus.message)
                }
            }
            status.onFailure { e ->
                Log.e("MainActivity", "Binding check error: ${e.message}")
            }
        }
    }
}
