/*
 * Keeps the current session in a process-wide singleton. The validation response, selected role
 * and selected agent live only in memory, while the active flag and login time persist in private
 * SharedPreferences. init must run first: until then prefs is null, so reads return false or 0 and
 * writes are dropped.
 */
package com.ralrivo.karabayani.data

import android.content.Context
import android.content.SharedPreferences
import com.ralrivo.karabayani.data.models.FieldAgent
import com.ralrivo.karabayani.data.models.UserRole
import com.ralrivo.karabayani.data.models.ValidationResponse

object SessionManager {

    private var prefs: SharedPreferences? = null

    private const val PREFS_NAME = "karabayani_session"
    private const val KEY_SESSION_ACTIVE = "session_active"
    private const val KEY_SESSION_LOGIN_TIME = "session_login_time"

    var validationData: ValidationResponse? = null
    var selectedRole: UserRole = UserRole.AGENT
    var selectedAgent: FieldAgent? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun isSessionActive(): Boolean =
        prefs?.getBoolean(KEY_SESSION_ACTIVE, false) ?: false

    fun setSessionActive(active: Boolean) {
        prefs?.edit()?.apply {
            putBoolean(KEY_SESSION_ACTIVE, active)
            if (active) {
                // The time is stamped only on activation, so logout keeps the last login time.
                putLong(KEY_SESSION_LOGIN_TIME, System.currentTimeMillis())
            }
            apply()
        }
    }

    fun getSessionLoginTime(): Long =
        prefs?.getLong(KEY_SESSION_LOGIN_TIME, 0L) ?: 0L

    fun clear() {
        validationData = null
        selectedRole = UserRole.AGENT
        selectedAgent = null
        // Unlike logout, this also erases both stored keys.
        prefs?.edit()?.clear()?.apply()
    }

    fun logout() {
        setSessionActive(false)
    }
}
