/*
 * Runs a remote-access setup in a fixed order: local check, server preparation, installation, then
 * verification. Each stage reports Running and then Done or Failed through the progress callback.
 * The value returned by prepare is passed unchanged to install. Each of the first three stages has
 * its own timeout, and a timeout stops the workflow with a stage-specific
 * RemoteActivationException. Verification never throws on timeout or a false result; it returns
 * AwaitingTunnel instead.
 */
package com.obtelin.ticket.data.repository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun <T> runRemoteAccessWorkflow(
    checkLocal: suspend () -> Unit,
    prepare: suspend () -> T,
    install: suspend (T) -> Unit,
    verify: suspend () -> Boolean,
    progress: (RemoteAccessProgress) -> Unit
): RemoteAccessOutcome {
    runRemoteAccessWorkflowStep(progress, RemoteAccessStage.LocalConnection, 45_000L, "Connexion locale et identité du routeur", "Connexion locale authentifiée") {
        checkLocal()
    }
    val plan = runRemoteAccessWorkflowStep(progress, RemoteAccessStage.Server, 120_000L, "Préparation et téléchargement sécurisé depuis ObteLin", "Script complet reçu par le téléphone") {
        prepare()
    }
    runRemoteAccessWorkflowStep(progress, RemoteAccessStage.Installation, 90_000L, "Installation par la connexion locale Wi-Fi", "Fin d’installation confirmée par le routeur") {
        install(plan)
    }
    progress(RemoteAccessProgress(RemoteAccessStage.Verification, RemoteAccessStepState.Running, "Vérification de la connexion API distante"))
    return try {
        // withTimeoutOrNull gives null on timeout, so comparing with true treats both a timeout
        // and a false result as not connected.
        val connected = withTimeoutOrNull(60_000L) { verify() } == true
        progress(RemoteAccessProgress(
            RemoteAccessStage.Verification,
            if (connected) RemoteAccessStepState.Done else RemoteAccessStepState.Failed,
            if (connected) "Connexion distante authentifiée" else "Configuration installée ; connexion distante non confirmée. Testez à nouveau avant de réparer."
        ))
        if (connected) RemoteAccessOutcome.Connected else RemoteAccessOutcome.AwaitingTunnel
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        progress(RemoteAccessProgress(RemoteAccessStage.Verification, RemoteAccessStepState.Failed, remoteActivationError(e)))
        throw e
    }
}

private suspend fun <R> runRemoteAccessWorkflowStep(
    progress: (RemoteAccessProgress) -> Unit,
    stage: RemoteAccessStage,
    timeout: Long,
    start: String,
    done: String,
    operation: suspend () -> R
): R {
    progress(RemoteAccessProgress(stage, RemoteAccessStepState.Running, start))
    return try {
        // Any null here, whether from a timeout or from the operation itself, leads to the
        // stage-specific message below.
        val result = withTimeoutOrNull(timeout) { operation() }
            ?: throw RemoteActivationException(
                when (stage) {
                    RemoteAccessStage.LocalConnection -> "La connexion locale n’a pas été confirmée. Vérifiez le Wi-Fi, l’adresse API et les identifiants."
                    RemoteAccessStage.Server -> "Le serveur n’a pas confirmé la préparation. Aucune installation locale n’a été lancée."
                    else -> "Le délai est dépassé. Le routeur peut encore terminer l’installation : testez l’accès avant de relancer."
                }
            )
        progress(RemoteAccessProgress(stage, RemoteAccessStepState.Done, done))
        result
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // This also catches the timeout exception thrown above, so every failure is reported as
        // Failed before it propagates.
        progress(RemoteAccessProgress(stage, RemoteAccessStepState.Failed, remoteActivationError(e)))
        throw e
    }
}
