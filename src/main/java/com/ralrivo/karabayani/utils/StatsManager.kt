/*
 * Computes progress-dashboard figures from locally stored submissions, forms and campaigns, and
 * turns them into display text. Each public getter reads fresh lists through DatabaseHelper and
 * filters them in memory, so getters can be called in any order and nothing is cached between
 * calls. Dates come from each submission's collectedAt string via parseDate, and day and week
 * boundaries use the device's default calendar and time zone. getMotivationalMessage combines the
 * daily and weekly results, and formatDuration and formatHour format single values.
 */
package com.ralrivo.karabayani.utils

import android.content.Context
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.local.Submission
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Gestionnaire de statistiques pour le dashboard de progression
 */
class StatsManager(private val context: Context) {

    /**
     * Every getter queries through this helper on each call, so results always reflect the current
     * database contents.
     */
    private val dbHelper = DatabaseHelper(context)

    /**
     * Statistiques globales
     */
    data class GlobalStats(
        val totalCollections: Int,
        val syncedCollections: Int,
        val pendingSync: Int,
        val drafts: Int,
        val totalForms: Int,
        val activeCampaigns: Int
    ) {
        // Percentage of collections that are synced, e.g. 3 synced out of 4 gives 75f; an empty
        // database yields 0f instead of dividing zero by zero.
        val syncRate: Float get() = if (totalCollections > 0) {
            (syncedCollections.toFloat() / totalCollections.toFloat()) * 100
        } else 0f
    }

    /**
     * Statistiques du jour
     */
    data class DailyStats(
        val collectionsToday: Int,
        val collectionsTodaySynced: Int,
        val averageTimePerCollection: Long,
        val mostActiveHour: Int,
        val streak: Int // Jours consécutifs avec collecte
    )

    /**
     * Statistiques de la semaine
     */
    data class WeeklyStats(
        val collectionsThisWeek: Int,
        val collectionsLastWeek: Int,
        val dailyAverage: Float,
        val bestDay: String,
        val bestDayCount: Int,
        val progressPercent: Int // Comparatif semaine précédente
    )

    /**
     * Statistiques par formulaire
     */
    data class FormStats(
        val formId: Int,
        val formName: String,
        val totalSubmissions: Int,
        val syncedSubmissions: Int,
        val averageTime: Long,
        val lastSubmission: String?
    )

    /**
     * Obtenir les statistiques globales
     */
    fun getGlobalStats(): GlobalStats {
        val submissions = dbHelper.getSubmissions(false)
        val forms = dbHelper.getForms()
        val campaigns = dbHelper.getSyncedCampaigns()

        /**
         * pendingSync excludes drafts, so no record is counted in both pendingSync and drafts.
         */
        return GlobalStats(
            totalCollections = submissions.size,
            syncedCollections = submissions.count { it.isSynced },
            pendingSync = submissions.count { !it.isSynced && !it.isDraft },
            drafts = submissions.count { it.isDraft },
            totalForms = forms.size,
            activeCampaigns = campaigns.count { it.isActive }
        )
    }

    /**
     * Obtenir les statistiques du jour
     */
    fun getDailyStats(): DailyStats {
        val submissions = dbHelper.getSubmissions(false)
        val today = getStartOfDay(Date())

        // Only a lower bound is applied, so a collectedAt later than now also counts as today;
        // submissions whose date cannot be parsed are left out.
        val todaySubmissions = submissions.filter { sub ->
            val date = parseDate(sub.collectedAt)
            date != null && date >= today
        }

        var totalTime = 0L
        var count = 0

        // The average uses only submissions whose JSON has background_completion_time; unparsable
        // JSON or a non-numeric value is skipped silently. E.g. values 120 and 180 across three
        // submissions give 150.
        todaySubmissions.forEach { sub ->
            try {
                val json = JSONObject(sub.jsonData)
                if (json.has("background_completion_time")) {
                    totalTime += json.getLong("background_completion_time")
                    count++
                }
            } catch (e: Exception) { }
        }

        // Trouver l'heure la plus active
        val hourCounts = mutableMapOf<Int, Int>()
        todaySubmissions.forEach { sub ->
            val date = parseDate(sub.collectedAt)
            if (date != null) {
                val cal = Calendar.getInstance()
                cal.time = date
                val hour = cal.get(Calendar.HOUR_OF_DAY)
                hourCounts[hour] = (hourCounts[hour] ?: 0) + 1
            }
        }
        // mutableMapOf keeps insertion order and maxByOrNull returns the first maximum, so a tie
        // goes to the hour seen first. With no submissions today the result is 0, the same value
        // as midnight.
        val mostActiveHour = hourCounts.maxByOrNull { it.value }?.key ?: 0

        // Calculer le streak
        val streak = calculateStreak(submissions)

        return DailyStats(
            collectionsToday = todaySubmissions.size,
            collectionsTodaySynced = todaySubmissions.count { it.isSynced },
            averageTimePerCollection = if (count > 0) totalTime / count else 0,
            mostActiveHour = mostActiveHour,
            streak = streak
        )
    }

    /**
     * Obtenir les statistiques de la semaine
     */
    fun getWeeklyStats(): WeeklyStats {
        val submissions = dbHelper.getSubmissions(false)
        // Setting DAY_OF_WEEK to firstDayOfWeek moves the calendar to the start of the current
        // week for the default locale, e.g. Monday under a French locale or Sunday under a US one.
        val calendar = Calendar.getInstance()

        // Début de cette semaine
        calendar.set(Calendar.DAY_OF_WEEK, calendar.firstDayOfWeek)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val startOfWeek = calendar.time

        // Début de la semaine dernière
        calendar.add(Calendar.WEEK_OF_YEAR, -1)
        val startOfLastWeek = calendar.time

        calendar.add(Calendar.WEEK_OF_YEAR, 1) // Revenir à la fin de la semaine dernière
        // Last week is the half-open range [startOfLastWeek, startOfWeek), so no submission falls
        // into both weeks.
        val endOfLastWeek = startOfWeek

        val thisWeekSubs = submissions.filter { sub ->
            val date = parseDate(sub.collectedAt)
            date != null && date >= startOfWeek
        }

        val lastWeekSubs = submissions.filter { sub ->
            val date = parseDate(sub.collectedAt)
            date != null && date >= startOfLastWeek && date < endOfLastWeek
        }

        // Trouver le meilleur jour
        val dayNames = listOf("Dimanche", "Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi")
        val dayCounts = mutableMapOf<Int, Int>()
        thisWeekSubs.forEach { sub ->
            val date = parseDate(sub.collectedAt)
            if (date != null) {
                val cal = Calendar.getInstance()
                cal.time = date
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, which matches dayNames at
                // index key minus one; e.g. Calendar.MONDAY is 2, giving "Lundi". An empty week
                // falls back to Monday with a count of 0.
                val dayOfWeek = cal.get(Calendar.DAY_OF_WEEK)
                dayCounts[dayOfWeek] = (dayCounts[dayOfWeek] ?: 0) + 1
            }
        }
        val bestDayKey = dayCounts.maxByOrNull { it.value }?.key ?: Calendar.MONDAY
        val bestDayCount = dayCounts[bestDayKey] ?: 0

        // Calculer la progression
        val progressPercent = if (lastWeekSubs.isNotEmpty()) {
            ((thisWeekSubs.size - lastWeekSubs.size).toFloat() / lastWeekSubs.size.toFloat() * 100).toInt()
        } else if (thisWeekSubs.isNotEmpty()) {
            // With no submissions last week, any activity this week reports 100 and none reports
            // 0. Otherwise the relative change is truncated toward zero, e.g. 4 then 6 gives 50,
            // and 4 then 2 gives -50.
            100
        } else 0

        // The average always divides by 7, however many days of the week have passed; e.g. 14
        // collections gives 2.0.
        return WeeklyStats(
            collectionsThisWeek = thisWeekSubs.size,
            collectionsLastWeek = lastWeekSubs.size,
            dailyAverage = thisWeekSubs.size.toFloat() / 7f,
            bestDay = dayNames[bestDayKey - 1],
            bestDayCount = bestDayCount,
            progressPercent = progressPercent
        )
    }

    /**
     * Obtenir les statistiques par formulaire
     */
    fun getFormStats(): List<FormStats> {
        val forms = dbHelper.getForms()
        val submissions = dbHelper.getSubmissions(false)

        return forms.map { form ->
            val formSubs = submissions.filter { it.formId == form.id }
            var totalTime = 0L
            var count = 0

            formSubs.forEach { sub ->
                try {
                    val json = JSONObject(sub.jsonData)
                    if (json.has("background_completion_time")) {
                        totalTime += json.getLong("background_completion_time")
                        count++
                    }
                } catch (e: Exception) { }
            }

            // lastSubmission takes the collectedAt of the highest id, not of the latest parsed
            // date. A form with no submissions gets null here, zero counts and an averageTime of
            // 0.
            FormStats(
                formId = form.id,
                formName = form.title,
                totalSubmissions = formSubs.size,
                syncedSubmissions = formSubs.count { it.isSynced },
                averageTime = if (count > 0) totalTime / count else 0,
                lastSubmission = formSubs.maxByOrNull { it.id }?.collectedAt
            )
        }
    }

    /**
     * Formater une durée (en secondes) en texte lisible
     */
    fun formatDuration(seconds: Long): String {
        return when {
            // E.g. 45 gives "45s", 125 gives "2min 5s", and 3725 gives "1h 2min", where leftover
            // seconds are dropped; negative input takes the first branch.
            seconds < 60 -> "${seconds}s"
            seconds < 3600 -> "${seconds / 60}min ${seconds % 60}s"
            else -> "${seconds / 3600}h ${(seconds % 3600) / 60}min"
        }
    }

    /**
     * Formater une heure
     */
    fun formatHour(hour: Int): String {
        // Formats with the default locale, so 9 becomes "09:00".
        return String.format("%02d:00", hour)
    }

    /**
     * Obtenir le message motivationnel
     */
    fun getMotivationalMessage(dailyStats: DailyStats, weeklyStats: WeeklyStats): String {
        // The first matching branch wins, so a streak of 7 outranks 10 collections today. Positive
        // weekly progress is also checked before the zero-today case.
        return when {
            dailyStats.streak >= 7 -> "🔥 Incroyable ! ${dailyStats.streak} jours consécutifs de collecte !"
            dailyStats.collectionsToday >= 10 -> "🌟 Excellente journée ! ${dailyStats.collectionsToday} collectes aujourd'hui !"
            dailyStats.collectionsToday >= 5 -> "👍 Bon travail ! Continuez comme ça !"
            weeklyStats.progressPercent > 0 -> "📈 +${weeklyStats.progressPercent}% par rapport à la semaine dernière !"
            dailyStats.collectionsToday == 0 -> "💪 Commencez votre première collecte du jour !"
            else -> "📊 ${dailyStats.collectionsToday} collecte(s) aujourd'hui"
        }
    }

    /**
     * Returns local midnight of the given date. calculateStreak and previousDay compare day keys
     * in this exact form.
     */
    private fun getStartOfDay(date: Date): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.time
    }

    private fun parseDate(dateString: String?): Date? {
        if (dateString.isNullOrBlank()) return null
        val formats = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss",
            "dd/MM/yyyy HH:mm:ss",
            "dd/MM/yyyy HH:mm"
        )
        for (format in formats) {
            try {
                // The patterns are tried in order and the first that parses wins.
                // DateFormat.parse(String) needs only a matching prefix, so trailing text such as
                // fractional seconds is ignored, while a 'T' separator makes the first pattern
                // fail and falls through to the second.
                return SimpleDateFormat(format, Locale.getDefault()).parse(dateString)
            } catch (e: Exception) { }
        }
        return null
    }

    /**
     * Counts consecutive days with at least one submission, ending today. Days later than today
     * are skipped. If there is no submission today, the loop stops at the first day earlier than
     * yesterday and the result is 0. E.g. today, yesterday and three days ago give 2.
     */
    private fun calculateStreak(submissions: List<Submission>): Int {
        if (submissions.isEmpty()) return 0

        val calendar = Calendar.getInstance()
        // One shared calendar normalizes each date to local midnight, and toSet removes duplicates
        // so several submissions on one day count once; the keys are then sorted newest first.
        val daysWithSubmissions = submissions
            .mapNotNull { sub ->
                val date = parseDate(sub.collectedAt)
                if (date != null) {
                    calendar.time = date
                    calendar.set(Calendar.HOUR_OF_DAY, 0)
                    calendar.set(Calendar.MINUTE, 0)
                    calendar.set(Calendar.SECOND, 0)
                    calendar.set(Calendar.MILLISECOND, 0)
                    calendar.timeInMillis
                } else null
            }
            .toSet()
            .sorted()
            .reversed()

        if (daysWithSubmissions.isEmpty()) return 0

        var streak = 0
        val today = getStartOfDay(Date()).time
        var expectedDay = today

        for (dayMillis in daysWithSubmissions) {
            if (dayMillis == expectedDay) {
                streak++
                expectedDay = previousDay(expectedDay) // Jour précédent
            } else if (dayMillis < previousDay(expectedDay)) {
                break
            }
        }

        return streak
    }

    private fun previousDay(dayMillis: Long): Long {
        val cal = Calendar.getInstance()
        cal.timeInMillis = dayMillis
        // Using add rather than subtracting 24 hours keeps days correct across daylight-saving
        // changes, and getStartOfDay re-normalizes so the result equals the keys built in
        // calculateStreak.
        cal.add(Calendar.DAY_OF_MONTH, -1)
        return getStartOfDay(cal.time).time
    }
}
