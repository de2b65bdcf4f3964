/*
 * Holds a fixed, in-memory table of Niger's regions, departments and communes and answers lookups
 * against it. Regions sit in a flat list keyed by a three-letter code, while departements maps
 * each region code to its departments, whose codes are the region code, a hyphen and a suffix (for
 * example "AGZ-ARL"). Department and commune lookups take both codes because the search starts
 * from the region's map entry, so a department code paired with the wrong region finds nothing.
 * Unknown codes give an empty list or null instead of throwing, and both tables are exposed
 * through read-only val properties.
 */
package com.ralrivo.karabayani.data.models

/**
 * Niger Administrative Divisions
 */
object NigerGeoData {
    
    /**
     * Régions du Niger (Niamey inclus)
     */
    data class Region(
        val code: String,
        val name: String,      // Français
        val nameHa: String     // Hausa
    )
    
    /**
     * Eight regions, Niamey included, in alphabetical order of the French name; each code here is
     * also a key in departements, which is what lets a region chosen from this list feed
     * getDepartementsByRegion.
     */
    val regions = listOf(
        Region("AGZ", "Agadez", "Agadez"),
        Region("DIF", "Diffa", "Diffa"),
        Region("DOS", "Dosso", "Dosso"),
        Region("MAR", "Maradi", "Maradi"),
        Region("NIA", "Niamey", "Niamey"),
        Region("TAH", "Tahoua", "Tahoua"),
        Region("TIL", "Tillabéri", "Tillabéri"),
        Region("ZIN", "Zinder", "Zindar")
    )
    
    /**
     * Départements du Niger avec leurs communes
     */
    data class Departement(
        val code: String,
        val name: String,
        val communes: List<String>
    )
    
    /**
     * Keyed by region code, each value lists that region's departments with their communes in
     * display order. Display names are not unique across regions: a department named "Loga" exists
     * under both DOS and TIL, and the commune "Gangara" appears under both MAR and ZIN, so callers
     * must match on codes rather than names. Niamey's five departments hold one commune each.
     */
    val departements = mapOf(
        // AGADEZ
        "AGZ" to listOf(
            Departement("AGZ-AGZ", "Agadez", listOf("Agadez", "Dabaga", "Tchirozérine")),
            Departement("AGZ-ARL", "Arlit", listOf("Arlit", "Dannet", "Gougaram", "Iférouane")),
            Departement("AGZ-BIL", "Bilma", listOf("Bilma", "Dirkou", "Djado", "Fachi")),
            Departement("AGZ-ING", "Ingall", listOf("Ingall"))
        ),
        
        // DIFFA
        "DIF" to listOf(
            Departement("DIF-BOS", "Bosso", listOf("Bosso", "Toumour")),
            Departement("DIF-DIF", "Diffa", listOf("Diffa", "Chetimari", "Gueskérou")),
            Departement("DIF-MAI", "Maïné-Soroa", listOf("Maïné-Soroa", "Foulatari", "Goudoumaria")),
            Departement("DIF-NGU", "N'Guigmi", listOf("N'Guigmi", "Kabléwa", "N'Gourti"))
        ),
        
        // DOSSO
        "DOS" to listOf(
            Departement("DOS-BOB", "Boboye", listOf("Birni N'Gaouré", "Fabidji", "Harikanassou", "Kiota", "Koygolo", "N'Gonga")),
            Departement("DOS-DOG", "Dogondoutchi", listOf("Dogondoutchi", "Dan-Kassari", "Doumega", "Guéchémé", "Kéllé", "Matankari", "Soucoucoutane", "Tombokoirey I", "Tombokoirey II")),
            Departement("DOS-DOS", "Dosso", listOf("Dosso", "Farey", "Garankedey", "Golle", "Gorou Bankassam", "Karguibangou", "Sambéra", "Tessa")),
            Departement("DOS-GAY", "Gaya", listOf("Gaya", "Bana", "Bengou", "Karakara", "Tanda", "Tounouga", "Yelou")),
            Departement("DOS-LGA", "Loga", listOf("Loga", "Falwel", "Sokorbé")),
            Departement("DOS-TIB", "Tibiri", listOf("Tibiri"))
        ),
        
        // MARADI
        "MAR" to listOf(
            Departement("MAR-AGU", "Aguié", listOf("Aguié", "Gangara", "Gazaoua", "Tchadoua")),
            Departement("MAR-DAK", "Dakoro", listOf("Dakoro", "Adjékoria", "Azagor", "Bader Goula", "Birni Lallé", "Dan-Goulbi", "Korni", "Maïyara", "Roumbou I", "Sabon Machi", "Soli Tagriss")),
            Departement("MAR-GUI", "Guidan-Roumdji", listOf("Guidan-Roumdji", "Chadakori", "Guidan-Sori", "Saé-Saboua")),
            Departement("MAR-MAD", "Madarounfa", listOf("Madarounfa", "Dan-Issa", "Gabi", "Safo")),
            Departement("MAR-MAR", "Maradi", listOf("Maradi I", "Maradi II", "Maradi III")),
            Departement("MAR-MAY", "Mayahi", listOf("Mayahi", "Attantané", "El Allassane Maïreyrey", "Issawane", "Kanan-Bakaché", "Korahane", "Sarkin Haoussa", "Tchake")),
            Departement("MAR-TES", "Tessaoua", listOf("Tessaoua", "Baoudétta", "Hawandawaki", "Korgom", "Maijirgui", "Ourafane"))
        ),
        
        // NIAMEY
        "NIA" to listOf(
            Departement("NIA-1", "Niamey I", listOf("Commune I")),
            Departement("NIA-2", "Niamey II", listOf("Commune II")),
            Departement("NIA-3", "Niamey III", listOf("Commune III")),
            Departement("NIA-4", "Niamey IV", listOf("Commune IV")),
            Departement("NIA-5", "Niamey V", listOf("Commune V"))
        ),
        
        // TAHOUA
        "TAH" to listOf(
            Departement("TAH-ABL", "Abalak", listOf("Abalak", "Akoubounou", "Azélik", "Tabalak", "Tamaya")),
            Departement("TAH-BIR", "Birni N'Konni", listOf("Birni N'Konni", "Alléla", "Bazaga", "Dogueraoua", "Malbaza")),
            Departement("TAH-BOU", "Bouza", listOf("Bouza", "Allakayé", "Babankatami", "Déoulé", "Karofane", "Tabotaki", "Tama")),
            Departement("TAH-ILL", "Illéla", listOf("Illéla", "Badaguichiri", "Bagaroua", "Tajae")),
            Departement("TAH-KER", "Keïta", listOf("Keïta", "Garhanga", "Ibohamane", "Tamaské")),
            Departement("TAH-MAD", "Madaoua", listOf("Madaoua", "Azarori", "Bangui", "Galma Koudawatché", "Ourno", "Sabon Guida")),
            Departement("TAH-TAH", "Tahoua", listOf("Tahoua I", "Tahoua II", "Affala", "Barmou", "Kalfou", "Takanamat")),
            Departement("TAH-TCH", "Tchintabaraden", listOf("Tchintabaraden", "Kao", "Tassara"))
        ),
        
        // TILLABÉRI
        "TIL" to listOf(
            Departement("TIL-AYO", "Ayorou", listOf("Ayorou", "Inatès")),
            Departement("TIL-FIL", "Filingué", listOf("Filingué", "Abala", "Balleyara", "Kourfey Centre", "Mimita", "Sanam", "Tondikandia")),
            Departement("TIL-KOL", "Kollo", listOf("Kollo", "Bitinkodji", "Dantchiandou", "Hamdallaye", "Kirtachi", "Liboré", "N'Dounga")),
            Departement("TIL-LOS", "Loga", listOf("Loga")),
            Departement("TIL-OUA", "Ouallam", listOf("Ouallam", "Dingazi Banda", "Simiri", "Tondikiwindi")),
            Departement("TIL-SAY", "Say", listOf("Say", "Gueladio", "Kohan Bangou", "Tamou", "Torodi")),
            Departement("TIL-TER", "Téra", listOf("Téra", "Bankilaré", "Diagourou", "Gorouol", "Kokorou", "Méhana")),
            Departement("TIL-TIL", "Tillabéri", listOf("Tillabéri", "Anzourou", "Bibiyergou", "Dessa", "Kourthèye", "Sakoira", "Sinder"))
        ),
        
        // ZINDER
        "ZIN" to listOf(
            Departement("ZIN-BEL", "Belbédji", listOf("Belbédji")),
            Departement("ZIN-DAN", "Damagaram Takaya", listOf("Damagaram Takaya", "Albarkaram", "Guidimouni")),
            Departement("ZIN-DUN", "Dungass", listOf("Dungass", "Gouchi", "Malawa")),
            Departement("ZIN-GOU", "Gouré", listOf("Gouré", "Alakoss", "Bouné", "Gamou", "Guidiguir", "Kellé")),
            Departement("ZIN-MAG", "Magaria", listOf("Magaria", "Bandé", "Dogo Dogo", "Droum", "Kwaya", "Sassoumbroum", "Wacha", "Yekoua")),
            Departement("ZIN-MIR", "Mirriah", listOf("Mirriah", "Dogo", "Gafati", "Gouna", "Hamdara", "Kolleram", "Moa", "Zermou")),
            Departement("ZIN-TAN", "Tanout", listOf("Tanout", "Gangara", "Olléléwa", "Tenhya", "Tesker")),
            Departement("ZIN-ZIN", "Zinder", listOf("Zinder I", "Zinder II", "Zinder III", "Zinder IV", "Zinder V"))
        )
    )
    
    /**
     * Obtient les départements d'une région
     */
    fun getDepartementsByRegion(regionCode: String): List<Departement> {
        // A missing key gives null, and orEmpty turns that into an empty list, so callers never
        // need a null check. Matching is exact and case-sensitive: "AGZ" returns four departments,
        // while "agz" or "XYZ" returns an empty list.
        return departements[regionCode].orEmpty()
    }
    
    /**
     * Obtient les communes d'un département
     */
    fun getCommunesByDepartement(regionCode: String, deptCode: String): List<String> {
        // Chains two lookups: the region's department list, then the first department whose code
        // matches exactly. A miss at either step yields null, which orEmpty turns into an empty
        // list. Example: ("DOS", "DOS-LGA") gives Loga, Falwel and Sokorbé. ("TIL", "DOS-LGA")
        // gives an empty list because that code is not in Tillabéri's list.
        return departements[regionCode]?.find { it.code == deptCode }?.communes.orEmpty()
    }
    
    /**
     * Obtient une région par son code
     */
    fun getRegionByCode(code: String): Region? {
        // Scans the eight-entry list in order and returns the first region whose code matches
        // exactly, or null when none does; the result's nameHa can be used for Hausa display.
        return regions.find { it.code == code }
    }
    
    /**
     * Obtient un département par son code
     */
    fun getDepartementByCode(regionCode: String, deptCode: String): Departement? {
        return departements[regionCode]?.find { it.code == deptCode }
    }
}
