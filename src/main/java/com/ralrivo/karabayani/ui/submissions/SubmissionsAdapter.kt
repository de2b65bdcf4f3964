/*
 * Binds submissions to cards showing form title, id, short date and time, optional coordinates and
 * a status badge, and turns taps, sync-button presses and long presses into the constructor
 * callbacks. A long press on a pending row starts selection mode, where taps toggle ids in a set.
 * The set is keyed by id rather than position, so it survives updateSubmissions, and each change
 * reports the new count through onSelectionChanged. Every bind sets all status-dependent views
 * because holders are reused across rows.
 */
package com.ralrivo.karabayani.ui.submissions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.models.SubmissionWithForm
import java.util.Locale

/**
 * Adapter pour la liste des soumissions
 */
class SubmissionsAdapter(
    private var submissions: List<SubmissionWithForm>,
    private val onSubmissionClick: (SubmissionWithForm) -> Unit,
    private val onSelectionChanged: ((Int) -> Unit)? = null,
    private val onSyncClick: ((SubmissionWithForm) -> Unit)? = null,
) : RecyclerView.Adapter<SubmissionsAdapter.SubmissionViewHolder>() {
    /**
     * Setting this rebinds every row so cards become checkable or not; switching it off also
     * empties the selection, without calling onSelectionChanged.
     */
    var isSelectionMode = false
        set(value) {
            field = value
            if (!value) {
                selectedItems.clear()
            }
            notifyDataSetChanged()
        }

    private val selectedItems = mutableSetOf<Long>()

    /**
     * Keeps the order of the current list and skips any selected id that is not in it.
     */
    fun getSelectedSubmissions(): List<SubmissionWithForm> = submissions.filter { it.id in selectedItems }

    fun getSelectedCount(): Int = selectedItems.size

    /**
     * Replaces any earlier selection with every row that is neither synced nor draft, so a list
     * holding only sent or draft rows ends with a count of 0.
     */
    fun selectAll() {
        selectedItems.clear()
        submissions.forEach { submission ->
            if (!submission.isSynced && !submission.isDraft) {
                selectedItems.add(submission.id)
            }
        }
        notifyDataSetChanged()
        onSelectionChanged?.invoke(selectedItems.size)
    }

    fun clearSelection() {
        selectedItems.clear()
        notifyDataSetChanged()
        onSelectionChanged?.invoke(0)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): SubmissionViewHolder {
        val view =
            LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_submission_v3, parent, false)
        return SubmissionViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: SubmissionViewHolder,
        position: Int,
    ) {
        val submission = submissions[position]
        val context = holder.itemView.context

        // Nom du formulaire
        holder.tvFormName?.text = submission.formTitle

        // ID
        holder.tvSubmissionId?.text = "#${submission.id}"

        // Date et Heure
        try {
            // Splits on either T or a space, so "YYYY-MM-DDThh:mm:ss" shows "MM-DD" (the last five
            // characters) and "hh:mm"; a value without a separator shows "--:--" as the time, and
            // a null value shows both placeholders.
            val dateTimeParts = submission.collectedAt?.split("T", " ")
            holder.tvDate?.text = dateTimeParts?.getOrNull(0)?.takeLast(5) ?: "---"
            holder.tvTime?.text = dateTimeParts?.getOrNull(1)?.take(5) ?: "--:--"
        } catch (e: Exception) {
            holder.tvDate?.text = submission.collectedAt?.take(10) ?: "---"
            holder.tvTime?.text = "--:--"
        }

        // Localisation
        if (submission.latitude != null && submission.longitude != null && submission.latitude != 0.0 && submission.longitude != 0.0) {
            // Coordinates are hidden when either is null or exactly 0.0; Locale.US keeps a dot as
            // the decimal separator, so 12.345678 shows as 12.3457.
            holder.tvLocation?.visibility = View.VISIBLE
            holder.tvLocation?.text =
                String.format(
                    Locale.US,
                    "📍 %.4f, %.4f",
                    submission.latitude,
                    submission.longitude,
                )
        } else {
            holder.tvLocation?.visibility = View.GONE
        }

        // Statut
        when {
            // Draft is tested first, so a row flagged both draft and synced shows as a draft; only
            // the pending branch shows the sync button.
            submission.isDraft -> {
                holder.tvStatusBadge?.text = "📝 BROUILLON"
                holder.tvStatusBadge?.setBackgroundResource(R.drawable.bg_badge_warning)
                holder.viewTimelineDot?.setBackgroundResource(R.drawable.bg_circle_orange)
                holder.cardSubmission.strokeColor = ContextCompat.getColor(context, R.color.warning)
                holder.cardSubmission.strokeWidth = 2
                holder.btnSync?.visibility = View.GONE
            }
            submission.isSynced -> {
                holder.tvStatusBadge?.text = "✓ ENVOYÉ"
                holder.tvStatusBadge?.setBackgroundResource(R.drawable.bg_badge_success)
                holder.viewTimelineDot?.setBackgroundResource(R.drawable.bg_circle_green)
                holder.cardSubmission.strokeColor = ContextCompat.getColor(context, R.color.success)
                holder.cardSubmission.strokeWidth = 2
                holder.btnSync?.visibility = View.GONE
            }
            else -> {
                holder.tvStatusBadge?.text = "⏳ À ENVOYER"
                holder.tvStatusBadge?.setBackgroundResource(R.drawable.bg_badge_info)
                holder.viewTimelineDot?.setBackgroundResource(R.drawable.bg_circle_blue)
                holder.cardSubmission.strokeColor = ContextCompat.getColor(context, R.color.info)
                holder.cardSubmission.strokeWidth = 2
                holder.btnSync?.visibility = View.VISIBLE
            }
        }

        // Sélection visible en mode sélection
        holder.cardSubmission.isCheckable = isSelectionMode
        // Checked state comes from the id set, so it stays correct after holders are recycled or
        // the list is replaced.
        holder.cardSubmission.isChecked = submission.id in selectedItems

        // Click sur la carte
        holder.cardSubmission.setOnClickListener { view ->
            // In selection mode a tap adds or removes this row, whatever its status, instead of
            // opening it.
            if (isSelectionMode) {
                // remove returns false when the id was absent, and only then is it added, which
                // makes this a toggle.
                if (!selectedItems.remove(submission.id)) selectedItems.add(submission.id)
                // bindingAdapterPosition is read at click time because the position given to
                // onBindViewHolder can be stale after inserts or removals.
                notifyItemChanged(holder.bindingAdapterPosition)
                onSelectionChanged?.invoke(selectedItems.size)
                return@setOnClickListener
            }
            // Shrinks the card to 98% for 100 ms, then springs it back; the callback fires when
            // the shrink ends, about 100 ms after the tap.
            view
                .animate()
                .scaleX(0.98f)
                .scaleY(0.98f)
                .setDuration(100)
                .withEndAction {
                    view
                        .animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(100)
                        .start()
                    onSubmissionClick(submission)
                }.start()
        }

        // Click sur le bouton d'affichage
        holder.btnView?.setOnClickListener {
            onSubmissionClick(submission)
        }

        // Without a sync callback, the button opens the row like btnView.
        holder.btnSync?.setOnClickListener {
            (onSyncClick ?: onSubmissionClick)(submission)
        }

        // Long click pour mode sélection
        holder.cardSubmission.setOnLongClickListener {
            // Only pending rows start selection mode, and once it is on a long press does nothing
            // here; returning true consumes the press so no click follows it.
            if (!isSelectionMode && !submission.isSynced && !submission.isDraft) {
                // The rebind requested by the setter runs on a later layout pass, so the id added
                // next already shows as checked.
                isSelectionMode = true
                selectedItems.add(submission.id)
                onSelectionChanged?.invoke(selectedItems.size)
            }
            true
        }
    }

    override fun getItemCount(): Int = submissions.size

    /**
     * Rebinds every row without resetting the selection, so rows whose ids are still present stay
     * checked.
     */
    fun updateSubmissions(newSubmissions: List<SubmissionWithForm>) {
        submissions = newSubmissions
        notifyDataSetChanged()
    }

    class SubmissionViewHolder(
        itemView: View,
    ) : RecyclerView.ViewHolder(itemView) {
        /**
         * The layout root must be a MaterialCardView or this cast fails when a holder is created.
         */
        val cardSubmission: MaterialCardView = itemView as MaterialCardView
        /**
         * The other views are looked up as nullable, so a layout lacking one of them just skips
         * that part of the bind.
         */
        val tvFormName: TextView? = itemView.findViewById(R.id.tvFormName)
        val tvTime: TextView? = itemView.findViewById(R.id.tvTime)
        val tvDate: TextView? = itemView.findViewById(R.id.tvDate)
        val tvStatusBadge: TextView? = itemView.findViewById(R.id.tvStatusBadge)
        val tvSubmissionId: TextView? = itemView.findViewById(R.id.tvSubmissionId)
        val tvLocation: TextView? = itemView.findViewById(R.id.tvLocation)
        val viewTimelineDot: View? = itemView.findViewById(R.id.viewTimelineDot)
        val btnView: View? = itemView.findViewById(R.id.btnView)
        val btnSync: View? = itemView.findViewById(R.id.btnSync)
    }
}
