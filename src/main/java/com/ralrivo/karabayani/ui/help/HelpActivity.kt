/*
 * Shows a help screen with two expandable lists: a FAQ and numbered tutorials, both built from
 * fixed in-app text. onCreate inflates the layout, then looks up the views, sets up the toolbar
 * and fills each RecyclerView, in that order. Whether a row is open is stored in the mutable
 * isExpanded flag of its data item, not in the view holder. A tap on a card flips that flag and
 * asks the adapter to rebind the row. Binding reads the flag to show or hide the row's body and
 * turn its arrow.
 */
package com.ralrivo.karabayani.ui.help

import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.card.MaterialCardView
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.utils.LocaleManager

class HelpActivity : AppCompatActivity() {

    /**
     * These lateinit view fields stay unset until initViews runs, so reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var toolbar: MaterialToolbar
    private lateinit var rvFaq: RecyclerView
    private lateinit var rvTutorials: RecyclerView

    /**
     * attachBaseContext runs before onCreate, so every resource lookup in this activity goes
     * through the context that LocaleManager.wrapContext returns.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        
        // initViews must run before the others, because setupToolbar, loadFaq and loadTutorials
        // all read the lateinit fields it assigns.
        initViews()
        setupToolbar()
        loadFaq()
        loadTutorials()
    }

    /**
     * Each lookup's result is stored in a non-null Kotlin property, so an id that is missing from
     * activity_help fails here with an exception instead of later.
     */
    private fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        rvFaq = findViewById(R.id.rvFaq)
        rvTutorials = findViewById(R.id.rvTutorials)
    }

    private fun setupToolbar() {
        // The toolbar becomes the action bar, so the up arrow and title set next appear on it. The
        // navigation listener just finishes the activity, which returns to whichever screen
        // launched it.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Aide"
        toolbar.setNavigationOnClickListener {
            finish()
        }
    }

    private fun loadFaq() {
        // The FAQ items are recreated on every onCreate with isExpanded defaulting to false, and
        // the flags are not saved in the bundle. So after a rotation or recreation every question
        // shows collapsed again.
        val faqItems = listOf(
            FaqItem(
                question = "Comment synchroniser mes données ?",
                answer = "Pour synchroniser vos données :\n\n" +
                        "1. Assurez-vous d'avoir une connexion internet\n" +
                        "2. Allez dans l'onglet 'Collectes'\n" +
                        "3. Appuyez sur le bouton 'Synchroniser'\n" +
                        "4. Attendez la fin de la synchronisation\n\n" +
                        "Vos données seront automatiquement envoyées au serveur."
            ),
            FaqItem(
                question = "Comment remplir un formulaire ?",
                answer = "Pour remplir un formulaire :\n\n" +
                        "1. Allez dans l'onglet 'Formulaires'\n" +
                        "2. Sélectionnez le formulaire souhaité\n" +
                        "3. Remplissez tous les champs obligatoires (*)\n" +
                        "4. Appuyez sur 'Enregistrer' pour sauvegarder\n\n" +
                        "Vos données sont enregistrées localement même sans internet."
            ),
            FaqItem(
                question = "Que faire si l'application plante ?",
                answer = "Si l'application plante :\n\n" +
                        "1. Fermez complètement l'application\n" +
                        "2. Redémarrez votre téléphone\n" +
                        "3. Rouvrez l'application\n\n" +
                        "Si le problème persiste, contactez le support technique."
            ),
            FaqItem(
                question = "Comment sauvegarder un brouillon ?",
                answer = "Pour sauvegarder un brouillon :\n\n" +
                        "1. Pendant le remplissage, appuyez sur 'Brouillon'\n" +
                        "2. Le formulaire sera sauvegardé localement\n" +
                        "3. Vous pourrez le reprendre plus tard\n\n" +
                        "Les brouillons sont visibles dans l'onglet 'Collectes' avec le filtre 'Brouillons'."
            ),
            FaqItem(
                question = "Comment changer de campagne ?",
                answer = "Pour changer de campagne :\n\n" +
                        "1. Sur le dashboard, appuyez sur la campagne active\n" +
                        "2. Sélectionnez une autre campagne dans la liste\n" +
                        "3. Les formulaires de la nouvelle campagne seront affichés"
            ),
            FaqItem(
                question = "Comment contacter le support ?",
                answer = "Pour contacter le support :\n\n" +
                        "📧 Email: support@helpdesk.example\n" +
                        "📞 Téléphone: +227 XX XX XX XX\n" +
                        "💬 WhatsApp: +227 XX XX XX XX\n\n" +
                        "Horaires: Lundi - Vendredi, 8h - 18h"
            ),
            FaqItem(
                question = "Mes données sont-elles sécurisées ?",
                answer = "Oui, vos données sont sécurisées :\n\n" +
                        "🔐 Connexion HTTPS chiffrée\n" +
                        "💾 Données stockées localement de manière sécurisée\n" +
                        "🔒 Authentification par code unique\n" +
                        "📡 Synchronisation sécurisée vers le serveur"
            ),
            FaqItem(
                question = "Comment fonctionne le mode hors-ligne ?",
                answer = "Le mode hors-ligne fonctionne ainsi :\n\n" +
                        "1. Téléchargez les formulaires avec internet\n" +
                        "2. Remplissez-les même sans connexion\n" +
                        "3. Les données sont sauvegardées localement\n" +
                        "4. Synchronisez quand vous avez internet\n\n" +
                        "Aucune donnée n'est perdue !"
            )
        )

        rvFaq.layoutManager = LinearLayoutManager(this)
        rvFaq.adapter = FaqAdapter(faqItems)
        // Nested scrolling is turned off so that, in a scrolling parent, this list does not take
        // scroll events from it and the parent handles the drag.
        rvFaq.isNestedScrollingEnabled = false
    }

    private fun loadTutorials() {
        // Steps are stored as plain strings without numbers, because TutorialAdapter adds the
        // numbers from each step's index at bind time. Reordering a list therefore renumbers it
        // automatically.
        val tutorials = listOf(
            TutorialItem(
                title = "🚀 Démarrage rapide",
                description = "Apprenez les bases en 5 minutes",
                steps = listOf(
                    "Ouvrez l'application",
                    "Entrez votre code de groupe",
                    "Téléchargez vos formulaires",
                    "Commencez à collecter des données",
                    "Synchronisez régulièrement"
                )
            ),
            TutorialItem(
                title = "📋 Remplir un formulaire",
                description = "Guide étape par étape",
                steps = listOf(
                    "Sélectionnez un formulaire",
                    "Remplissez les champs obligatoires",
                    "Ajoutez des photos si nécessaire",
                    "Vérifiez vos réponses",
                    "Enregistrez ou sauvegardez en brouillon"
                )
            ),
            TutorialItem(
                title = "🔄 Synchronisation",
                description = "Comment synchroniser vos données",
                steps = listOf(
                    "Vérifiez votre connexion internet",
                    "Allez dans 'Collectes'",
                    "Appuyez sur 'Synchroniser'",
                    "Attendez la confirmation",
                    "Vos données sont maintenant sur le serveur"
                )
            ),
            TutorialItem(
                title = "🗺️ Utiliser la carte",
                description = "Visualisez vos collectes sur la carte",
                steps = listOf(
                    "Allez dans l'onglet 'Carte'",
                    "Autorisez l'accès à la localisation",
                    "Voyez vos collectes géolocalisées",
                    "Appuyez sur un marqueur pour les détails",
                    "Filtrez par formulaire ou période"
                )
            )
        )

        rvTutorials.layoutManager = LinearLayoutManager(this)
        rvTutorials.adapter = TutorialAdapter(tutorials)
        rvTutorials.isNestedScrollingEnabled = false
    }

    /**
     * isExpanded is a var because the adapter changes it in place when the card is tapped. As a
     * constructor property of a data class, it also takes part in equals and hashCode.
     */
    data class FaqItem(
        val question: String,
        val answer: String,
        var isExpanded: Boolean = false
    )

    /**
     * The order of steps sets the numbers shown: the first entry is labelled 1.
     */
    data class TutorialItem(
        val title: String,
        val description: String,
        val steps: List<String>,
        var isExpanded: Boolean = false
    )

    /**
     * This adapter is an inner class, so it holds a reference to the enclosing HelpActivity. It
     * owns no copy of the list; it flips flags on the same FaqItem objects it was given.
     */
    inner class FaqAdapter(private val items: List<FaqItem>) : 
        RecyclerView.Adapter<FaqAdapter.FaqViewHolder>() {

        inner class FaqViewHolder(view: android.view.View) : RecyclerView.ViewHolder(view) {
            val card: MaterialCardView = view.findViewById(R.id.cardFaq)
            val tvQuestion: TextView = view.findViewById(R.id.tvQuestion)
            val tvAnswer: TextView = view.findViewById(R.id.tvAnswer)
            val ivExpand: ImageView = view.findViewById(R.id.ivExpand)
        }

        /**
         * attachToRoot is false, so the RecyclerView adds the row itself while the row still gets
         * layout params from the parent.
         */
        override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): FaqViewHolder {
            val view = android.view.LayoutInflater.from(parent.context)
                .inflate(R.layout.item_faq, parent, false)
            return FaqViewHolder(view)
        }

        /**
         * Every bind sets the text, visibility and rotation, because holders are reused. For
         * example, a holder that last showed an expanded row with a 180f arrow gets GONE and 0f
         * when it is reused for a collapsed row.
         */
        override fun onBindViewHolder(holder: FaqViewHolder, position: Int) {
            val item = items[position]
            
            holder.tvQuestion.text = item.question
            holder.tvAnswer.text = item.answer
            holder.tvAnswer.visibility = if (item.isExpanded) 
                android.view.View.VISIBLE else android.view.View.GONE
            holder.ivExpand.rotation = if (item.isExpanded) 180f else 0f
            
            // The listener is replaced on every bind. It flips the flag on the bound item and
            // calls notifyItemChanged with the position captured at bind time. That reruns
            // onBindViewHolder for that row, which applies the new visibility and arrow rotation.
            holder.card.setOnClickListener {
                item.isExpanded = !item.isExpanded
                notifyItemChanged(position)
            }
        }

        /**
         * The count comes straight from the list, so an empty list shows no rows.
         */
        override fun getItemCount() = items.size
    }

    inner class TutorialAdapter(private val items: List<TutorialItem>) : 
        RecyclerView.Adapter<TutorialAdapter.TutorialViewHolder>() {

        /**
         * layoutSteps is an empty container that is filled with one inflated row per step on each
         * bind.
         */
        inner class TutorialViewHolder(view: android.view.View) : RecyclerView.ViewHolder(view) {
            val card: MaterialCardView = view.findViewById(R.id.cardTutorial)
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
            val tvDescription: TextView = view.findViewById(R.id.tvDescription)
            val layoutSteps: android.view.ViewGroup = view.findViewById(R.id.layoutSteps)
            val ivExpand: ImageView = view.findViewById(R.id.ivExpand)
        }

        override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): TutorialViewHolder {
            val view = android.view.LayoutInflater.from(parent.context)
                .inflate(R.layout.item_tutorial, parent, false)
            return TutorialViewHolder(view)
        }

        /**
         * Binding follows the same flag-driven pattern as the FAQ rows, but the body is a
         * container of step rows rather than a single text view.
         */
        override fun onBindViewHolder(holder: TutorialViewHolder, position: Int) {
            val item = items[position]
            
            holder.tvTitle.text = item.title
            holder.tvDescription.text = item.description
            holder.layoutSteps.visibility = if (item.isExpanded) 
                android.view.View.VISIBLE else android.view.View.GONE
            holder.ivExpand.rotation = if (item.isExpanded) 180f else 0f
            
            // Ajouter les étapes
            holder.layoutSteps.removeAllViews()
            // The container is cleared just above, because a reused holder still carries the step
            // views from its previous item. Without that, steps would pile up on every bind. Steps
            // are inflated even while the card is collapsed, so expanding only changes visibility.
            item.steps.forEachIndexed { index, step ->
                val stepView = android.view.LayoutInflater.from(holder.itemView.context)
                    .inflate(R.layout.item_tutorial_step, holder.layoutSteps, false)
                // The label is index + 1, so the five-step quick-start tutorial shows 1 through 5
                // beside its steps.
                stepView.findViewById<TextView>(R.id.tvStepNumber).text = "${index + 1}"
                stepView.findViewById<TextView>(R.id.tvStepText).text = step
                // Each step is inflated with attachToRoot false and then added explicitly, so it
                // gets layoutSteps' layout params without being added twice.
                holder.layoutSteps.addView(stepView)
            }
            
            // Tapping flips the tutorial's flag and rebinds the row at the captured position,
            // which rebuilds its steps and shows or hides them.
            holder.card.setOnClickListener {
                item.isExpanded = !item.isExpanded
                notifyItemChanged(position)
            }
        }

        /**
         * The count matches the size of the tutorials list; a tutorial with no steps still gets a
         * row, with an empty step container.
         */
        override fun getItemCount() = items.size
    }
}
