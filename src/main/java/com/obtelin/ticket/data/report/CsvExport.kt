/*
 * Turns tickets or sale lines into CSV text: one header line, then one LF-terminated row per item.
 * Free-text cells go through esc, timestamps through dt and amounts through num, and the currency
 * string is repeated on every row.
 */
package com.obtelin.ticket.data.report

import com.obtelin.ticket.domain.model.Ticket
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** Génère du CSV (séparateur virgule, fin de ligne LF), guillemets seulement si nécessaire. */
object CsvExport {

    /** Ligne de vente pour l'export détaillé. */
    data class SaleLine(
        val soldAtEpochMs: Long,
        val username: String,
        val planName: String,
        val operatorId: String,
        val amount: Double,
    )

    /**
     * Quotes a cell only when it holds a comma, quote or line break, and doubles inner quotes, so
     * a,b becomes "a,b".
     */
    private fun esc(v: String): String =
        if (v.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"${v.replace("\"", "\"\"")}\"" else v

    private fun dt(ms: Long): String {
        // A zero or negative timestamp counts as unknown and gives an empty cell.
        if (ms <= 0L) return ""
        // Prints year-MM-dd HH:mm in the device's current time zone, so the same instant can print
        // differently on devices set to other zones.
        val d: LocalDateTime = Instant.fromEpochMilliseconds(ms).toLocalDateTime(TimeZone.currentSystemDefault())
        return "${d.year}-${twoDigits(d.monthNumber)}-${twoDigits(d.dayOfMonth)} ${twoDigits(d.hour)}:${twoDigits(d.minute)}"
    }

    private fun twoDigits(n: Int) = n.toString().padStart(2, '0')

    /**
     * Whole values drop the decimal part: 12.0 gives 12, while 12.5 stays 12.5.
     */
    private fun num(v: Double): String = if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()

    fun tickets(list: List<Ticket>, currency: String): String = buildString {
        appendLine("Utilisateur,Mot de passe,Plan,Type,Statut,Cree le,Prix,Devise,Commentaire")
        list.forEach { t ->
            appendLine(
                listOf(
                    esc(t.username), esc(t.password), esc(t.planName), t.credentialType.name,
                    t.status.name, dt(t.createdAtEpochMs), num(t.price), currency, esc(t.comment),
                ).joinToString(","),
            )
        }
    }

    fun sales(list: List<Ticket>, currency: String): String = buildString {
        appendLine("Date,Utilisateur,Plan,Operateur,Prix,Prix de vente,Devise")
        // Rows run by creation time, oldest first, and a missing operator becomes an empty cell.
        list.sortedBy { it.createdAtEpochMs }.forEach { t ->
            appendLine(
                listOf(
                    dt(t.createdAtEpochMs), esc(t.username), esc(t.planName),
                    esc(t.operatorId ?: ""), num(t.price), num(t.sellingPrice), currency,
                ).joinToString(","),
            )
        }
    }

    /** Détail des ventes (une ligne par vente) + ligne de total en fin. */
    fun saleLines(list: List<SaleLine>, currency: String): String = buildString {
        appendLine("Date,Utilisateur,Plan,Operateur,Montant,Devise")
        // Rows run by sale time, oldest first; sortedBy returns a new list and leaves the caller's
        // list unchanged.
        list.sortedBy { it.soldAtEpochMs }.forEach { l ->
            appendLine(
                listOf(
                    dt(l.soldAtEpochMs), esc(l.username), esc(l.planName), esc(l.operatorId),
                    num(l.amount), currency,
                ).joinToString(","),
            )
        }
        // Sums every amount, so an empty list still writes a TOTAL row with 0.
        appendLine(listOf("TOTAL", "", "", "", num(list.sumOf { it.amount }), currency).joinToString(","))
    }
}
