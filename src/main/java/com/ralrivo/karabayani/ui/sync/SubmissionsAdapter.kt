/*
 * Binds submissions to timeline cards and tracks a multi-selection for batch actions. The
 * selection is a set of submission ids, not positions, and only pending rows (neither synced nor
 * draft) can enter it, through selectAll or a long press. Each selection change reports the new
 * count through onSelectionChanged. Every data or mode change triggers a full rebind with
 * notifyDataSetChanged.
 */
package com.ralrivo.karabayani.ui.sync

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.local.Submission
import com.ralrivo.karabayani.data.models.Form
import java.util.Locale

class SubmissionsAdapter(
    private var submissions: List<Submission>,
    private val forms: List<Form>,
    private val onItemClick: (Submission) -> Unit,
    private val onSelectionChanged: ((selectedCount: Int) -> Unit)? = null,
    private val onSyncClick: ((Submission) -> Unit)? = null
) : RecyclerView.Adapter<SubmissionsAdapter.ViewHolder>() {

    // Leaving selection mode drops the current selection
    var isSelectionMode = false
        set(value) {
            field = value
            if (!value) selectedItems.clear()
            notifyDataSetChanged()
        }
    /**
     * Holds submission ids, so selectedSubmissions resolves them against whichever list
     * updateSubmissions last installed.
     */
    private val selectedItems = mutableSetOf<Long>()

    val selectedSubmissions: List<Submission>
        get() = submissions.filter { it.id in selectedItems }

    val selectedCount: Int
        get() = selectedItems.size

    fun selectAll() {
        selectedItems.clear()
        // Synced rows and drafts are skipped, matching the long-press rule; of 5 rows with 1
        // synced and 1 draft, 3 ids end up selected.
        submissions.filter { !it.isSynced && !it.isDraft }.forEach { selectedItems.add(it.id) }
        notifyDataSetChanged()
        onSelectionChanged?.invoke(selectedItems.size)
    }

    fun clearSelection() {
        selectedItems.clear()
        notifyDataSetChanged()
        onSelectionChanged?.invoke(0)
    }

    fun updateSubmissions(newSubmissions: List<Submission>) {
        submissions = newSubmissions
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The cast requires the inflated layout's root to be a MaterialCardView, or a
         * ClassCastException is thrown here.
         */
        val cardSubmission: MaterialCardView = itemView as MaterialCardView
        
        /**
         * These lookups are nullable, so binding quietly skips any id the layout lacks.
         */
        val tvFormName: TextView? = itemView.findViewById(R.id.tvFormName)
        val tvSubmissionId: TextView? = itemView.findViewById(R.id.tvSubmissionId)
        val tvTime: TextView? = itemView.findViewById(R.id.tvTime)
        val tvDate: TextView? = itemView.findViewById(R.id.tvDate)
        val tvLocation: TextView? = itemView.findViewById(R.id.tvLocation)
        val tvStatusBadge: TextView? = itemView.findViewById(R.id.tvStatusBadge)
        val viewTimelineDot: View? = itemView.findViewById(R.id.viewTimelineDot)
        
        val btnView: View? = itemView.findViewById(R.id.btnView)
        val btnSync: View? = itemView.findViewById(R.id.btnSync)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_submission_v3, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val submission = submissions[position]
        val context = holder.itemView.context

        // Form name
        val form = forms.find { it.id == submission.formId }
        // When no form matches formId, the row falls back to a label built from the raw form id.
        holder.tvFormName?.text = form?.title ?: "Formulaire #${submission.formId}"

        // Submission ID
        holder.tvSubmissionId?.text = "#${submission.id}"

        // Date & time
        try {
            // Splitting on T or a space handles both ISO and space-separated timestamps; for
            // YYYY-MM-DDTHH:MM:SS, takeLast(5) keeps MM-DD and take(5) keeps HH:MM.
            val parts = submission.collectedAt?.split("T", " ")
            holder.tvDate?.text = parts?.getOrNull(0)?.takeLast(5) ?: "---"
            holder.tvTime?.text = parts?.getOrNull(1)?.take(5) ?: "--:--"
        } catch (e: Exception) {
            // On failure only the date is rewritten from the first 10 characters; the time view
            // keeps its earlier text.
            holder.tvDate?.text = submission.collectedAt?.take(10) ?: "---"
        }

        // Location
        if (submission.latitude != null && submission.longitude != null && 
            submission.latitude != 0.0 && submission.longitude != 0.0) {
            holder.tvLocation?.visibility = View.VISIBLE
            // Locale.US keeps a dot as the decimal separator whatever the device locale, with 4
            // decimal places.
            holder.tvLocation?.text = String.format(Locale.US, "📍 %.4f, %.4f", submission.latitude, submission.longitude)
        } else {
            holder.tvLocation?.visibility = View.GONE
        }

        // Status
        if (submission.isSynced) {
            holder.tvStatusBadge?.text = "✓ ENVOYÉ"
            holder.tvStatusBadge?.setBackgroundResource(R.drawable.bg_badge_success)
            holder.viewTimelineDot?.setBackgroundResource(R.drawable.bg_circle_green)
            holder.cardSubmission.setStrokeColor(ContextCompat.getColor(context, R.color.success))
            holder.btnSync?.visibility = View.GONE
        } else if (submission.isDraft) {
            holder.tvStatusBadge?.text = "📝 BROUILLON"
            holder.tvStatusBadge?.setBackgroundResource(R.drawable.bg_badge_warning)
            holder.viewTimelineDot?.setBackgroundResource(R.drawable.bg_circle_orange)
            holder.cardSubmission.setStrokeColor(ContextCompat.getColor(context, R.color.warning))
            holder.btnSync?.visibility = View.GONE
        } else {
            holder.tvStatusBadge?.text = "⏳ À ENVOYER"
            holder.tvStatusBadge?.setBackgroundResource(R.drawable.bg_badge_info)
            holder.viewTimelineDot?.setBackgroundResource(R.drawable.bg_circle_blue)
            holder.cardSubmission.setStrokeColor(ContextCompat.getColor(context, R.color.info))
            holder.btnSync?.visibility = View.VISIBLE
        }

        // Click listeners
        holder.cardSubmission.setOnClickListener {
            // A tap opens the row even in selection mode; taps never toggle selection here.
            onItemClick(submission)
        }

        holder.btnView?.setOnClickListener {
            onItemClick(submission)
        }

        // Without a sync callback, the button opens the row like a tap.
        holder.btnSync?.setOnClickListener {
            (onSyncClick ?: onItemClick)(submission)
        }

        // Starts selection only from outside selection mode and only on a pending row; once in the
        // mode, further long presses do nothing.
        holder.cardSubmission.setOnLongClickListener {
            if (!isSelectionMode && !submission.isSynced && !submission.isDraft) {
                // The setter rebinds all rows before this id is added, and setting true leaves the
                // set intact.
                isSelectionMode = true
                selectedItems.add(submission.id)
                onSelectionChanged?.invoke(selectedItems.size)
            }
            // Returning true consumes every long press, so no click follows it.
            true
        }
    }

    override fun getItemCount(): Int = submissions.size
}
