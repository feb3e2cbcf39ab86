package com.obtelin.ticket.data.doctor

/**
 * Une vérification du médecin.
 *
 * - [fix] : action de réparation (null = rien à tenter sur ce point). Si elle est
 *   assistée, le médecin donne une marche à suivre au lieu d'agir seul.
 * - [causedBy] : id d'un autre constat dont celui-ci n'est que la conséquence
 *   (ex. "Google injoignable" si la panne racine est "Internet perdu"). Un tel
 *   constat n'est pas réparable en lui-même : réparer la racine suffit.
 */
data class Finding(
    val id: String,
    val area: Area,
    val title: String,
    val health: Health,
    /** Détail humain : ce qu'on a mesuré, le résultat d'une commande, un conseil. */
    val detail: String,
    val fix: Fix? = null,
    val causedBy: String? = null,
) {
    /** Point qui mérite l'attention du patron. */
    val problem: Boolean get() = health == Health.BAD || health == Health.WARN

    /** Réparable d'un clic sans intervention humaine. */
    val autoFixable: Boolean get() = problem && fix != null && !fix.assisted && causedBy == null

    /** Réparable mais le médecin a besoin du patron (conseil guidé). */
    val assistedFixable: Boolean get() = problem && fix != null && fix.assisted && causedBy == null
}
