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
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.models.AgentPerformanceSummary
import com.ralrivo.karabayani.data.models.AgentStatistics
import com.ralrivo.karabayani.data.models.UserRole
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Supervisor-only screen with three sort buttons, an agent list and five summary counters.
 */
class AgentPerformanceFragment : Fragment() {

    private lateinit var dbHelper: DatabaseHelper
    private lateinit var adapter: AgentPerformanceAdapter
    private var allAgents: List<AgentPerformanceSummary> = emptyList()
    /**
     * The sort buttons set this to "submissions", "activity" or "inactive" before each refresh.
     */
    private var sortBy = "submissions" // submissions, activity, inactive

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_agent_performance, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dbHelper = DatabaseHelper(requireContext())

        // Vérifier que l'user est superviseur
        val currentUser = dbHelper.getCurrentUser()
        // A null user also fails this check. Returning here skips setupUI, so the buttons are
        // never wired and adapter stays uninitialized.
        if (currentUser?.userRole != UserRole.SUPERVISOR) {
            Toast.makeText(requireContext(), "Accès réservé aux superviseurs", Toast.LENGTH_SHORT).show()
            return
        }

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
        // The adapter starts empty. Row callbacks go to viewAgentDetails and changeAgentStatus.
        adapter = AgentPerformanceAdapter(emptyList(), ::viewAgentDetails, ::changeAgentStatus)
        recyclerView?.layoutManager = LinearLayoutManager(requireContext())
        recyclerView?.adapter = adapter
    }

    private fun loadPerformanceData() {
        // lifecycleScope follows the fragment, not its view, so the view may already be gone when
        // this runs. view?.apply then does nothing.
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.Main) {
                    // Statistiques à zéro et message informatif
                    view?.apply {
                        // Placeholders match the formats in updateStatistics: whole counts, one
                        // decimal, and one decimal with a percent sign.
                        findViewById<TextView>(R.id.stat_total_agents)?.text = "0"
                        findViewById<TextView>(R.id.stat_active_agents)?.text = "0"
                        findViewById<TextView>(R.id.stat_inactive_agents)?.text = "0"
                        findViewById<TextView>(R.id.stat_avg_submissions)?.text = "0.0"
                        findViewById<TextView>(R.id.stat_avg_sync_rate)?.text = "0.0%"
                    }

                    Toast.makeText(
                        requireContext(),
                        "Cette fonctionnalité nécessite les APIs backend à implémenter",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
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
            // The output follows the default locale, e.g. 12.34 gives "12.3", or "12,3" where a
            // comma is the decimal separator.
            findViewById<TextView>(R.id.stat_avg_submissions)?.text = String.format("%.1f", stats.avg_submissions)
            // "%%" prints a literal percent sign, so 87.5 becomes "87.5%".
            findViewById<TextView>(R.id.stat_avg_sync_rate)?.text = String.format("%.1f%%", stats.avg_sync_rate)
        }
    }

    /**
     * Every sort change reloads the whole data set.
     */
    private fun refreshList() {
        loadPerformanceData()
    }

    private fun viewAgentDetails(agent: AgentPerformanceSummary) {
        Toast.makeText(requireContext(), "Détails de ${agent.fullName}", Toast.LENGTH_SHORT).show()
    }

    private fun changeAgentStatus(agent: AgentPerformanceSummary, newStatus: String) {
        // Both buttons dismiss the dialog. Annuler passes no listener, so it only closes.
        AlertDialog.Builder(requireContext())
            .setTitle("Changer le statut de ${agent.first_name}?")
            .setMessage("Nouveau statut: $newStatus")
            .setPositiveButton("Confirmer") { _, _ ->
                Toast.makeText(requireContext(), "Fonctionnalité disponible après implémentation des APIs backend", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    companion object {
        fun newInstance() = AgentPerformanceFragment()
    }
}
