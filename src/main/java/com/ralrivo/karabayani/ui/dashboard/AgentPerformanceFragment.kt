/*
 * Shows a supervisor's agents with their performance figures and summary statistics, fetched from
 * the server through a Retrofit service. Once the view exists, the current user is checked for the
 * supervisor role, the service is built, the sort buttons and list are wired up, and then the
 * first load runs. Each sort button stores a sort key and triggers a fresh server load, whose
 * result feeds both the adapter and the statistics panel. Row callbacks either open a detail
 * dialog filled by a second request or, after confirmation, send a status change and reload the
 * list.
 */
package com.ralrivo.karabayani.ui.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.core.AppConfig
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.models.AgentPerformanceSummary
import com.ralrivo.karabayani.data.models.AgentStatistics
import com.ralrivo.karabayani.data.models.UpdateAgentStatusRequest
import com.ralrivo.karabayani.data.models.UserRole
import com.ralrivo.karabayani.data.remote.AgentPerformanceRequest
import com.ralrivo.karabayani.data.remote.AgentPerformanceService
import com.ralrivo.karabayani.data.remote.AllAgentsPerformanceRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AgentPerformanceFragment : Fragment() {

    private lateinit var dbHelper: DatabaseHelper
    private lateinit var adapter: AgentPerformanceAdapter
    private lateinit var service: AgentPerformanceService
    /**
     * Stays 0 until onViewCreated copies it from the current supervisor; every request sends it
     * along with the agent data.
     */
    private var supervisorId = 0
    /**
     * Holds the last loaded list in the order shown, after any client-side reordering for the
     * "inactive" key.
     */
    private var allAgents: List<AgentPerformanceSummary> = emptyList()
    /**
     * The current key is sent with each load, so switching keys costs a server round trip rather
     * than a local resort.
     */
    private var sortBy = "submissions" // submissions, activity, inactive
    /**
     * Keeps the running load so that a newer one can cancel it.
     */
    private var loadJob: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_agent_performance, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Created first because the role check below needs the current user.
        dbHelper = DatabaseHelper(requireContext())

        // Vérifier que l'user est superviseur
        val currentUser = dbHelper.getCurrentUser()
        // A null user also fails this test, which lets the compiler treat currentUser as non-null
        // afterwards.
        if (currentUser?.userRole != UserRole.SUPERVISOR) {
            Toast.makeText(requireContext(), "Accès réservé aux superviseurs", Toast.LENGTH_SHORT).show()
            // Returning here skips building the service and adapter, so the list and statistics
            // stay empty.
            return
        }

        supervisorId = currentUser.supervisorId
        // Les chemins commencent par "/api/" : Retrofit les résout depuis l'hôte de l'URL du serveur.
        service = Retrofit.Builder()
            .baseUrl(AppConfig.getBaseUrl(requireContext()))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AgentPerformanceService::class.java)

        // The adapter must exist before loading, because the load result is handed to it.
        setupUI(view)
        loadPerformanceData()
    }

    private fun setupUI(view: View) {
        // Filtres de tri
        view.findViewById<Button>(R.id.btn_sort_submissions)?.setOnClickListener {
            sortBy = "submissions"
            refreshList()
        }

        view.findViewById<Button>(R.id.btn_sort_activity)?.setOnClickListener {
            sortBy = "activity"
            refreshList()
        }

        view.findViewById<Button>(R.id.btn_sort_inactive)?.setOnClickListener {
            sortBy = "inactive"
            refreshList()
        }

        // Liste des performances
        val recyclerView = view.findViewById<RecyclerView>(R.id.agents_performance_list)
        // Starts empty until the first load finishes; the two function references become the row
        // callbacks for details and status changes.
        adapter = AgentPerformanceAdapter(emptyList(), ::viewAgentDetails, ::changeAgentStatus)
        recyclerView?.layoutManager = LinearLayoutManager(requireContext())
        recyclerView?.adapter = adapter
    }

    private fun loadPerformanceData() {
        // Cancelling the earlier load stops a slower response for an old sort key from overwriting
        // the list for a newer one.
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            try {
                val response = service.getAllAgentsPerformance(AllAgentsPerformanceRequest(supervisorId, sortBy))
                withContext(Dispatchers.Main) {
                    // Le serveur trie par collectes ou par activité ; "inactive" met en tête les agents inactifs depuis le plus longtemps.
                    allAgents = if (sortBy == "inactive") response.agents.sortedByDescending { it.days_since_activity } else response.agents
                    // The adapter and the statistics are refreshed from the same response, so they
                    // always describe the same load.
                    adapter.updateData(allAgents)
                    updateStatistics(response.statistics)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // Any failure, whether network, HTTP or parsing, ends up here as a short
                    // toast, and the previous list stays on screen.
                    Toast.makeText(requireContext(), "Erreur: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun updateStatistics(stats: AgentStatistics) {
        view?.apply {
            findViewById<TextView>(R.id.stat_total_agents)?.text = stats.total_agents.toString()
            findViewById<TextView>(R.id.stat_active_agents)?.text = stats.active_agents.toString()
            findViewById<TextView>(R.id.stat_inactive_agents)?.text = stats.inactive_agents.toString()
            // Uses the default locale with one decimal, so an average of 3.46 appears as "3.5", or
            // "3,5" under a French locale.
            findViewById<TextView>(R.id.stat_avg_submissions)?.text = String.format("%.1f", stats.avg_submissions)
            // The doubled percent sign prints a literal percent, so a rate of 87.26 becomes
            // "87.3%".
            findViewById<TextView>(R.id.stat_avg_sync_rate)?.text = String.format("%.1f%%", stats.avg_sync_rate)
        }
    }

    private fun refreshList() {
        // Reloads from the server with the current sortBy.
        loadPerformanceData()
    }

    private fun viewAgentDetails(agent: AgentPerformanceSummary) {
        lifecycleScope.launch {
            try {
                // The dialog uses a fresh per-agent request, not the summary row, so it shows
                // figures such as recent submissions that the list does not have.
                val metrics = service.getAgentPerformance(AgentPerformanceRequest(agent.id, supervisorId)).agent
                AlertDialog.Builder(requireContext())
                    .setTitle("Détails de ${metrics.fullName}")
                    .setMessage("Collectes: ${metrics.total_submissions}\n" +
                            "Sync: %.1f%%\n".format(metrics.sync_rate) +
                            "Collectes récentes: ${metrics.recent_submissions}\n" +
                            "Jours sans activité: ${metrics.days_since_last_activity}")
                    .setPositiveButton("OK", null)
                    .show()
            } catch (e: Exception) {
                Toast.makeText(requireContext(), "Erreur: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Nothing is sent until the user confirms; cancelling simply closes the dialog.
     */
    private fun changeAgentStatus(agent: AgentPerformanceSummary, newStatus: String) {
        AlertDialog.Builder(requireContext())
            .setTitle("Changer le statut de ${agent.first_name}?")
            .setMessage("Nouveau statut: $newStatus")
            .setPositiveButton("Confirmer") { _, _ ->
                lifecycleScope.launch {
                    try {
                        val response = service.updateAgentStatus(UpdateAgentStatusRequest(agent.id, supervisorId, newStatus))
                        Toast.makeText(requireContext(), response.message, Toast.LENGTH_SHORT).show()
                        // Reloads only on success, so the row reflects the server's new status
                        // under the same sort key.
                        refreshList()
                    } catch (e: Exception) {
                        Toast.makeText(requireContext(), "Erreur: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    companion object {
        /**
         * Takes no arguments, since the fragment reads the supervisor from the local database
         * itself.
         */
        fun newInstance() = AgentPerformanceFragment()
    }
}
