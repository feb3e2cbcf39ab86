/*
 * Reports one remote-access step: its stage, its state and detail text.
 */
package com.obtelin.ticket.data.repository

data class RemoteAccessProgress(
    val stage: RemoteAccessStage,
    val state: RemoteAccessStepState,
    val detail: String,
)
