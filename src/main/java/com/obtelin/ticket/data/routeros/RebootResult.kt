/*
 * Suspends on reboot and hands back its Result<Unit> without change.
 */
package com.obtelin.ticket.data.routeros

internal suspend fun MikrotikClient.rebootResult(): Result<Unit> = reboot()
