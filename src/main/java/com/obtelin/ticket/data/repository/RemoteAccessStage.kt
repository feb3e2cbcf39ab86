/*
 * Steps of remote-access setup, from local connection through verification.
 */
package com.obtelin.ticket.data.repository

enum class RemoteAccessStage {
    LocalConnection,
    Server,
    Installation,
    Verification,
}
