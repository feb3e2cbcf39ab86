package com.obtelin.ticket.data.doctor

/**
 * Une action de réparation appliquée par le médecin.
 *
 * @param label        phrase lue dans le journal ("Reconnecter le Wi-Fi…")
 * @param assisted     l'action ne s'exécute pas seule : elle ouvre un conseil à suivre
 * @param explain      conseil concret quand [assisted] (ce qu'il faut faire à la main)
 * @param run          l'action elle-même ; retourne une phrase de résultat.
 */
class Fix(
    val label: String,
    val assisted: Boolean = false,
    val explain: String? = "",
    val run: suspend () -> String,
)
