/*
 * Saves a obtelin-setup router backup, throwing on failure, and returns a note naming the file.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient

internal suspend fun backupSetup(client: MikrotikClient): String {
    client.backupConfig("obtelin-setup").getOrThrow()
    return "fichier obtelin-setup.backup"
}
