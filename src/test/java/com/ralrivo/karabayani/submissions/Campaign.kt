/*
 * Seeds the database with forms from two campaigns, two field agents and the active campaign, for
 * the submissions and statistics tests.
 */
package com.ralrivo.karabayani.submissions

import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.models.FieldAgent
import com.ralrivo.karabayani.data.models.Form

/** The seed's campaign 12 (forms 31, 32, agents 203, 204) made active on the device, plus form 99 of another campaign. */
fun DatabaseHelper.activeSeedCampaign() {
    // Form 31's questions are ordered name then age. The detail screen lists answers in this
    // order, not in the order of the JSON.
    saveOrUpdateForms(listOf(
        Form(31, "Enquête ménage - santé", null, """{"questions":[{"id":"nom"},{"id":"age"}]}""", null, null, null, null, null),
        Form(32, "Inventaire des points d'eau", null, null, null, null, null, null, null)), "ZND24SANTE01", 12)
    // Form 99 belongs to campaign 13. Counters, filters and deletes of campaign 12 must leave it
    // out.
    saveOrUpdateForms(listOf(Form(99, "Autre campagne", null, null, null, null, null, null, null)), "AUTRE01", 13)
    saveFieldAgents(listOf(FieldAgent(203, "Rabi", "Issa", null, null, null), FieldAgent(204, "Mahamadou", "Sani", null, null, null)))
    setActiveCampaign(12, "ZND24SANTE01", "Santé Zinder")
}
