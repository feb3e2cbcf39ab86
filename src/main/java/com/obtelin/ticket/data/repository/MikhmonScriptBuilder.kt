/*
 * The expiry that the router's on-login script gives a voucher: the first use plus the validity
 * of its plan, read the way MikrotikScripts reads it.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.routeros.MikrotikScripts

object MikhmonScriptBuilder {
    /** [createdMs] plus [validity]; 0 when the validity is unreadable. */
    fun computeExpiryMs(createdMs: Long, validity: String): Long {
        val seconds = MikrotikScripts.validitySeconds(validity)
        return if (seconds > 0) createdMs + seconds * 1000 else 0L
    }
}
