/*
 * Runs bulk actions on the router's hotspot user vouchers and keeps a trash from which deleted
 * vouchers can be restored. apply allows one operation at a time through a Mutex. It sends one
 * batched write or removal to /ip/hotspot/user, disconnects the affected users by name, then reads
 * the table again to count what really changed. Deletion first records used vouchers as revenue
 * and archives each full router row as JSON, and only then removes them, marks the sales rows and
 * purges old archive entries. archive decodes those rows for the active router, and restore
 * re-adds the missing users; every change ends with syncBus.notifyChanged.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.cloud.CloudSyncBus
import com.obtelin.ticket.data.expiry.VoucherCheck
import com.obtelin.ticket.data.expiry.VoucherHealthReport
import com.obtelin.ticket.data.routeros.MikrotikClient
import com.obtelin.ticket.db.ObteLinDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Santé + actions groupées sur les jetons ROUTEUR.
 *  - Inventaire : [PlanRepository.scanVoucherHealth].
 *  - Désactiver / Réactiver : update `disabled` en LOT (+ déconnexion des actifs à la désactivation).
 *  - Supprimer (corbeille 30 j) : le détail du jeton (profil, commentaire, quotas, MAC…)
 *    est archivé AVANT le retrait du routeur, puis le jeton est retiré par lot et la table
 *    des ventes rapprochée. Restaurable via [restore].
 */
class VoucherBulkService(
    private val db: ObteLinDatabase,
    private val client: MikrotikClient,
    private val routerRepository: RouterRepository,
    private val planRepository: PlanRepository,
    private val syncBus: CloudSyncBus,
) {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Archived rows are stored as a flat string-to-string map, matching the rows the router
     * listing returns.
     */
    private val rowSerializer = MapSerializer(String.serializer(), String.serializer())
    /**
     * Only apply takes this lock; restore runs without it.
     */
    private val mutex = Mutex()

    /** Inventaire santé (fin de validité) pour le module. */
    suspend fun inventory(): Result<VoucherHealthReport> {
        routerRepository.ensureConnected()
        return planRepository.scanVoucherHealth()
    }

    /** Applique [action] aux jetons ROUTEUR de [targets] (id + nom requis). */
    suspend fun apply(
        action: BulkAction,
        targets: List<VoucherCheck>,
        reason: String = "",
        onProgress: (Float, String) -> Unit = { _, _ -> },
    ): Result<BulkOutcome> = withContext(Dispatchers.Default) {
        // tryLock does not suspend, so a second concurrent apply fails at once instead of waiting.
        // The unlock after runCatching also runs when the body throws or returns early.
        if (!mutex.tryLock()) return@withContext Result.failure(IllegalStateException("Une opération groupée est déjà en cours."))
        runCatching {
            val routerId = routerRepository.getActiveRouter()?.id
                ?: error("Aucun routeur actif.")
            routerRepository.ensureConnected()
            // Blank ids are dropped and duplicates removed, so targets with ids "*1", "*1" and ""
            // give one id. Names are kept as a separate set because the read-back and disconnect
            // steps match by name, not id.
            val ids = targets.map { it.id }.filter { it.isNotBlank() }.distinct()
            val names = targets.map { it.name }.toSet()
            // With no usable id the router is never touched. Because this returns from runCatching
            // directly, the final "Terminé" progress callback is skipped.
            if (ids.isEmpty()) return@runCatching BulkOutcome(action, 0, 0)
            onProgress(0.05f, "Préparation…")

            when (action) {
                BulkAction.DISABLE -> {
                    onProgress(0.30f, "Désactivation de ${ids.size} jeton(s)…")
                    client.setRows("/ip/hotspot/user", ids, mapOf("disabled" to "yes")).getOrThrow()
                    onProgress(0.70f, "Déconnexion des personnes connectées…")
                    planRepository.disconnectUsers(names)
                    onProgress(0.90f, "Vérification…")
                    // Success is counted as ids minus matched rows still not reporting disabled:
                    // 10 ids with 2 rows still enabled gives 8. A target whose name is no longer
                    // listed therefore counts as a success.
                    val still = readRows(names).count { it["disabled"] != "true" }
                    syncBus.notifyChanged()
                    BulkOutcome(action, ids.size, ids.size - still, 0, 0, names.size)
                }

                BulkAction.ENABLE -> {
                    onProgress(0.40f, "Réactivation de ${ids.size} jeton(s)…")
                    client.setRows("/ip/hotspot/user", ids, mapOf("disabled" to "no")).getOrThrow()
                    onProgress(0.90f, "Vérification…")
                    val still = readRows(names).count { it["disabled"] == "true" }
                    syncBus.notifyChanged()
                    BulkOutcome(action, ids.size, ids.size - still)
                }

                BulkAction.DELETE -> {
                    // 1) Ventes : enregistrer les jetons utilisés avant retrait.
                    onProgress(0.10f, "Enregistrement des ventes…")
                    // A voucher counts as sold if it has uptime or traffic, or a comment that is
                    // neither empty nor starts with "vc" or "up", ignoring case. "VC-12" with no
                    // usage is not sold, while "paid cash" is sold.
                    val used = targets.filter {
                        it.uptimeSeconds > 0 || it.bytes > 0 ||
                            !it.comment.lowercase().let { c -> c.isEmpty() || c.startsWith("vc") || c.startsWith("up") }
                    }.map { it.name }.toSet()
                    routerRepository.reconcileUsageRevenue(routerId, used)

                    // 2) Archive — détail COMPLET du jeton avant retrait.
                    onProgress(0.25f, "Copie de sauvegarde dans la corbeille…")
                    // The full rows are read before removal so that the archive keeps every router
                    // field, not just name and disabled.
                    val rows = readRows(names, fullRow = true)
                    val now = Clock.System.now().toEpochMilliseconds()
                    // The archive is written in one transaction before anything is removed. If it
                    // throws, runCatching catches the error and the router removal never runs.
                    db.transaction {
                        rows.forEach { row ->
                            val name = row["name"].orEmpty()
                            // All rows in one call share the same timestamp, so each id differs
                            // only by router and name.
                            db.obteLinDatabaseQueries.archiveVoucher(
                                id = "$routerId:$name:$now",
                                routerId = routerId,
                                username = name,
                                rowJson = json.encodeToString(rowSerializer, row),
                                reason = reason.ifBlank { "Suppression groupée" },
                                archivedAt = now,
                            )
                        }
                    }

                    // 3) Retrait routeur (par lot) + déconnexion des actifs.
                    onProgress(0.45f, "Suppression de ${ids.size} jeton(s)…")
                    // Removal happens after the archive is committed, so every removed voucher
                    // present in the read rows has a trash copy.
                    client.removeRows("/ip/hotspot/user", ids).getOrThrow()
                    onProgress(0.75f, "Déconnexion des personnes connectées…")
                    planRepository.disconnectUsers(names)

                    // 4) Vérification + nettoyage de la table des ventes + corbeille périmée.
                    onProgress(0.90f, "Vérification…")
                    // Names still listed after removal are treated as not removed, and only the
                    // rest get their sales row marked.
                    val remaining = readRows(names).mapNotNull { it["name"] }.toSet()
                    val removed = names - remaining
                    db.transaction { removed.forEach { db.obteLinDatabaseQueries.markTicketRemoved(routerId, it) } }
                    // The cutoff is now minus 30 × 86,400,000 ms (2,592,000,000 ms), so trash
                    // entries older than 30 days are purged.
                    db.obteLinDatabaseQueries.purgeVoucherArchive(now - ARCHIVE_DAYS * 24L * 3600_000L)
                    syncBus.notifyChanged()
                    BulkOutcome(action, ids.size, removed.size, rows.size, used.size, names.size)
                }
            }.also { onProgress(1f, "Terminé") }
        }.also { mutex.unlock() }
    }

    /** Lit les jetons correspondant aux noms ciblés (avec ou sans tous les champs). */
    private suspend fun readRows(names: Set<String>, fullRow: Boolean = false): List<Map<String, String>> {
        // A full listing is fetched only for archiving; otherwise just name and disabled are
        // requested. Both are filtered locally by name.
        val rows = if (fullRow) client.listTable("/ip/hotspot/user").getOrThrow()
                   else client.listTableFields("/ip/hotspot/user", emptyMap(), listOf("name", "disabled")).getOrThrow()
        return rows.filter { it["name"] in names }
    }

    /** Corbeille des jetons supprimés (restaurables). */
    fun archive(): List<ArchivedVoucher> {
        // Without an active router the trash is shown as empty.
        val routerId = routerRepository.getActiveRouter()?.id ?: return emptyList()
        return db.obteLinDatabaseQueries.selectArchivedVouchers(routerId).executeAsList().mapNotNull { r ->
            val row = runCatching { json.decodeFromString(rowSerializer, r.rowJson) }.getOrNull() ?: return@mapNotNull null
            ArchivedVoucher(r.id, r.username, row["profile"].orEmpty(), row["comment"].orEmpty(), r.reason, r.archivedAt, row)
        }
    }

    /** Restaure les jetons choisis depuis la corbeille (ceux encore présents sur le routeur ne sont pas recréés). */
    suspend fun restore(items: List<ArchivedVoucher>, onProgress: (Float) -> Unit = {}): Result<Int> =
        withContext(Dispatchers.Default) {
            runCatching {
                routerRepository.ensureConnected()
                // Existing names are fetched once, before the loop, so duplicates within items are
                // not seen as existing.
                val existing = client.listTableFields("/ip/hotspot/user", emptyMap(), listOf("name")).getOrThrow()
                    .mapNotNull { it["name"] }.toSet()
                var ok = 0
                items.forEachIndexed { i, item ->
                    if (item.username !in existing) {
                        // Only whitelisted fields with non-blank values are replayed, so
                        // router-internal keys from the archived row are never sent. A failure
                        // here aborts the loop, and items handled before it stay restored.
                        client.addRow("/ip/hotspot/user", item.row.filterKeys { it in RESTORABLE }.filterValues { it.isNotBlank() })
                            .getOrThrow()
                    }
                    db.obteLinDatabaseQueries.markVoucherRestored(Clock.System.now().toEpochMilliseconds(), item.id)
                    ok++
                    onProgress((i + 1f) / items.size)
                }
                // Listeners are notified only if at least one item was processed.
                if (ok > 0) syncBus.notifyChanged()
                ok
            }
        }

    companion object {
        const val ARCHIVE_DAYS = 30
        /** Champs routeur rejouables à la restauration. */
        private val RESTORABLE = setOf(
            "name", "password", "profile", "server", "comment",
            "limit-uptime", "limit-bytes-total", "limit-bytes-in", "limit-bytes-out",
            "mac-address", "address", "email", "disabled",
        )
    }
}
