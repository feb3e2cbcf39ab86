/*
 * Stand-in for the VPS API (base URL = the stand-in's /vps): the monthly ticket quota, reserve and
 * release (VpsQuotaRequest → VpsTicketQuota), for the account whose VPS token is the bearer. An
 * unknown route answers 404 "Route introuvable", as the VPS does. The VPS routes of other jobs
 * (remote access enrolment) join the `when` below.
 */
package com.obtelin.stubs.cloud

import com.obtelin.ticket.data.cloud.VpsApiError
import com.obtelin.ticket.data.cloud.VpsQuotaRequest
import com.sun.net.httpserver.HttpExchange

class VpsApi(private val store: CloudStore) {
    /** [path] is the request path under the VPS base. */
    fun handle(ex: HttpExchange, path: String) {
        try {
            when ("${ex.requestMethod} ${path.trimEnd('/')}") {
                "POST /tickets/reserve" -> quota(ex, release = false)
                "POST /tickets/release" -> quota(ex, release = true)
                else -> throw StubError(404, "Route introuvable")
            }
        } catch (e: StubError) {
            ex.reply(e.status, VpsApiError(e.message.orEmpty()))
        }
    }

    private fun quota(ex: HttpExchange, release: Boolean) {
        val account = store.vpsAccount(ex.bearer())
        val req = ex.body<VpsQuotaRequest>()
        ex.reply(200, store.quota(account, req.count, release))
    }
}
