/*
 * Reads a router's system-package update state, RouterBOARD firmware details and installed
 * packages, and drives update checks, channel changes, pre-update configuration backups,
 * downloads, installs and firmware upgrades through the client's table and command calls. Every
 * public method runs on Dispatchers.Default and turns any thrown error into Result.failure. read
 * is the common end point: checkForUpdates, setChannel, download and the reboot waits all finish
 * by re-reading the state through it. Apart from the backup, each operation calls ensureConnected
 * on the repository before talking to the router.
 */
package com.obtelin.ticket.data.update

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.routeros.MikrotikClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.toLocalDateTime

/**
 * Gestion de la version RouterOS (paquet système) ET du firmware RouterBOARD
 * depuis l'app.
 */
class RouterOsUpdateService(
    private val client: MikrotikClient,
    private val routerRepo: RouterRepository,
) {
    /** État courant (lecture seule). */
    suspend fun read(): Result<RouterOsUpdateState> = withContext(Dispatchers.Default) {
        try {
            routerRepo.ensureConnected()
            // The update table is read with getOrThrow, so failing to read it fails the whole
            // read; the other tables fall back to empty rows or an empty package list instead.
            val p = client.listTable("/system/package/update").getOrThrow().firstOrNull().orEmpty()
            // Seuls version, board-name et architecture-name sont demandés.
            val r = client.listTableFields(
                "/system/resource",
                fields = listOf("version", "board-name", "architecture-name"),
            ).getOrNull()?.firstOrNull().orEmpty()
            // Firmware RouterBOARD : un échec de lecture donne une table vide.
            val rb = client.listTable("/system/routerboard").getOrNull()?.firstOrNull().orEmpty()
            // Each package row becomes a RouterPackage, and disabled is true only for the exact
            // string "true".
            val packages = client.listTable("/system/package").getOrNull().orEmpty().map { row ->
                RouterPackage(
                    name = row["name"].orEmpty(),
                    version = row["version"].orEmpty(),
                    disabled = row["disabled"] == "true",
                    scheduled = row["scheduled"].orEmpty(),
                )
            }
            // installed-version absente ou vide : on retombe sur la version lue
            // par /system/resource.
            val installed = (p["installed-version"]?.takeIf { it.isNotBlank() })
                ?: (r["version"].orEmpty().substringBefore(' '))
            // board-name vide : on retombe sur le "model" de /system/routerboard.
            val boardModel = r["board-name"].orEmpty()
                .ifBlank { rb["model"].orEmpty() }
            // Fields missing from any table come through as empty strings rather than nulls.
            Result.success(
                RouterOsUpdateState(
                    installedVersion = installed,
                    latestVersion = p["latest-version"].orEmpty(),
                    channel = p["channel"].orEmpty(),
                    status = p["status"].orEmpty(),
                    board = boardModel,
                    architecture = r["architecture-name"].orEmpty(),
                    currentFirmware = rb["current-firmware"].orEmpty(),
                    upgradeFirmware = rb["upgrade-firmware"].orEmpty(),
                    packages = packages,
                ),
            )
        } catch (t: Throwable) { Result.failure(t) }
    }

    /**
     * Lance la recherche de mises à jour (45 s au plus) puis relit l'état.
     */
    suspend fun checkForUpdates(): Result<RouterOsUpdateState> = withContext(Dispatchers.Default) {
        try {
            routerRepo.ensureConnected()
            // Le résultat du check est ignoré : l'état est relu dans tous les cas.
            withTimeoutOrNull(45_000L) {
                // Neither this command's Result nor a timeout (a null from withTimeoutOrNull) is
                // checked.
                client.runCommand("/system/package/update/check-for-updates", emptyMap())
            }
            // The nested read re-enters withContext, and its failure is rethrown here so it ends
            // up as this method's failure.
            Result.success(read().getOrThrow())
        } catch (t: Throwable) { Result.failure(t) }
    }

    /** Change le canal de mise à jour puis re-check. */
    suspend fun setChannel(channel: String): Result<RouterOsUpdateState> = withContext(Dispatchers.Default) {
        try {
            routerRepo.ensureConnected()
            // If the set fails, getOrThrow aborts before any check, so the state returned always
            // reflects a check run after the new channel was applied.
            client.runCommand("/system/package/update/set", mapOf("channel" to channel)).getOrThrow()
            Result.success(checkForUpdates().getOrThrow())
        } catch (t: Throwable) { Result.failure(t) }
    }

    /**
     * Sauvegarde de configuration horodatée (date/heure locale) ; renvoie le nom
     * de la sauvegarde.
     */
    suspend fun backupBeforeUpdate(): Result<String> = withContext(Dispatchers.Default) {
        try {
            val now = kotlinx.datetime.Clock.System.now()
                .toLocalDateTime(kotlinx.datetime.TimeZone.currentSystemDefault())
            // Builds a stamp shaped like YYYYMMDD-HHMM from the local date and time, padding each
            // part to two digits, for example month 3 as "03". Minutes are the finest unit, so two
            // backups taken in the same minute get the same name.
            val stamp = buildString {
                append(now.year)
                append(now.monthNumber.toString().padStart(2, '0'))
                append(now.dayOfMonth.toString().padStart(2, '0'))
                append("-")
                append(now.hour.toString().padStart(2, '0'))
                append(now.minute.toString().padStart(2, '0'))
            }
            val name = "acme-avant-maj-$stamp"
            // A backup failure is rethrown so the caller gets a failure instead of a name.
            routerRepo.backupConfig(name).getOrThrow()
            Result.success(name)
        } catch (t: Throwable) { Result.failure(t) }
    }

    /**
     * Lance le téléchargement en détaché sur le routeur, puis relit l'état toutes
     * les 2 s pendant 15 minutes au plus. `onProgress(percent, status)` reçoit
     * chaque lecture. Échec si le statut signale une erreur, ou si aucune lecture
     * n'a abouti avant l'échéance.
     */
    suspend fun download(onProgress: (percent: Int, status: String) -> Unit): Result<RouterOsUpdateState> =
        withContext(Dispatchers.Default) {
            try {
                routerRepo.ensureConnected()
                // The download runs detached, so this call returns before the download finishes
                // and the loop below follows its progress by polling.
                client.runDetached("/system/package/update/download", emptyMap()).getOrThrow()
                // The deadline is 15 × 60,000 = 900,000 ms after the download is started.
                val deadline = kotlinx.datetime.Clock.System.now().toEpochMilliseconds() + 15 * 60_000L
                var last: RouterOsUpdateState? = null
                while (kotlinx.datetime.Clock.System.now().toEpochMilliseconds() < deadline) {
                    // Each read comes after a 2 s wait, so the first poll happens about 2 s after
                    // the start.
                    delay(2_000L)
                    // A failed read is skipped rather than fatal, and polling carries on until the
                    // deadline.
                    val cur = read().getOrNull() ?: continue
                    last = cur
                    onProgress(cur.downloadPercent ?: 0, cur.status)
                    // Completion is checked before the status text, so a finished state is
                    // returned even if its status also contains an error word.
                    if (cur.downloaded) return@withContext Result.success(cur)
                    if (cur.status.contains("error", ignoreCase = true) ||
                        cur.status.contains("failed", ignoreCase = true)
                    ) {
                        // error throws an IllegalStateException carrying the router's status text,
                        // and the catch below turns it into Result.failure.
                        error(cur.status)
                    }
                }
                // Échéance atteinte : échec seulement si aucune lecture n'a abouti.
                Result.success(last ?: error("Le routeur ne répond plus pendant le téléchargement."))
            } catch (t: Throwable) { Result.failure(t) }
        }

    /**
     * Lance l'installation en détaché puis attend le retour du routeur.
     */
    suspend fun installAndWait(onProgress: (String) -> Unit): Result<RouterOsUpdateState> =
        rebootAndWait(onProgress) {
            // The install is started detached and rebootAndWait then waits for the router to come
            // back.
            client.runDetached("/system/package/update/install", emptyMap()).getOrThrow()
        }

    /**
     * Lance la mise à niveau du firmware RouterBOARD, redémarre le routeur en
     * détaché 3 s plus tard, puis attend son retour.
     */
    suspend fun upgradeFirmwareAndWait(onProgress: (String) -> Unit): Result<RouterOsUpdateState> =
        rebootAndWait(onProgress) {
            // The firmware upgrade is requested first, and the reboot is only sent after a 3 s
            // pause.
            client.runCommand("/system/routerboard/upgrade", emptyMap()).getOrThrow()
            delay(3_000L)
            client.runDetached("/system/reboot", emptyMap()).getOrThrow()
        }

    /**
     * Exécute [trigger], patiente 20 s, puis sonde le routeur toutes les 5 s
     * jusqu'à obtenir un état, pendant 6 minutes au plus.
     */
    private suspend fun rebootAndWait(
        onProgress: (String) -> Unit,
        trigger: suspend () -> Unit,
    ): Result<RouterOsUpdateState> = withContext(Dispatchers.Default) {
        try {
            routerRepo.ensureConnected()
            onProgress("Redémarrage du routeur…")
            trigger()
            // Polling begins only after this fixed 20 s wait; the 6-minute limit (360,000 ms)
            // starts counting after it.
            delay(20_000L)
            val fresh = withTimeoutOrNull(360_000L) {
                var n = 0
                while (true) {
                    n++
                    onProgress("Attente du routeur (${n * 5} s)…")
                    val ok = try {
                        routerRepo.activeReachable()
                    } catch (c: CancellationException) {
                        // Cancellation is rethrown so the surrounding timeout and cancellation by
                        // the caller still stop the loop; any other probe error counts as
                        // unreachable.
                        throw c
                    } catch (e: Exception) {
                        false
                    }
                    if (ok) {
                        // A reachable router whose read still fails does not end the wait, and the
                        // loop polls again after 5 s.
                        read().getOrNull()?.let { return@withTimeoutOrNull it }
                    }
                    delay(5_000L)
                }
                @Suppress("UNREACHABLE_CODE")
                error("inaccessible")
            }
            // A null here means the timeout expired without any successful read, which becomes a
            // failure with a message asking the user to reconnect.
            Result.success(
                fresh ?: error(
                    "Le routeur n'est pas revenu après 6 minutes. Vérifiez son alimentation, " +
                        "puis reconnectez-vous.",
                ),
            )
        } catch (t: Throwable) { Result.failure(t) }
    }
}
