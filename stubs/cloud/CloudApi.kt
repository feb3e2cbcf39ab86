/*
 * Stand-in for the maker's cloud API: e-mail sign-in, who am I, sign-out, the account's backup
 * (push and pull), its cloud routers (list, add, delete), the app ping and the latest app version.
 * JSON bodies are the app's own request and response types; a bearer token from sign-in opens the
 * account paths. The subscription is always none: no paid plan, no admin role.
 */
package com.obtelin.stubs.cloud

import com.obtelin.ticket.data.cloud.ApiError
import com.obtelin.ticket.data.cloud.AppPingRequest
import com.obtelin.ticket.data.cloud.AuthResponse
import com.obtelin.ticket.data.cloud.BackupPullResponse
import com.obtelin.ticket.data.cloud.BackupPushRequest
import com.obtelin.ticket.data.cloud.BackupPushResponse
import com.obtelin.ticket.data.cloud.CreateRouterRequest
import com.obtelin.ticket.data.cloud.CreateRouterResponse
import com.obtelin.ticket.data.cloud.DeleteRouterRequest
import com.obtelin.ticket.data.cloud.EmailLoginRequest
import com.obtelin.ticket.data.cloud.MeResponse
import com.obtelin.ticket.data.cloud.RoutersResponse
import com.obtelin.ticket.data.cloud.SimpleOk
import com.obtelin.ticket.data.cloud.SubscriptionState
import com.sun.net.httpserver.HttpExchange

class CloudApi(private val store: CloudStore) {
    fun handle(ex: HttpExchange) {
        try {
            when (val route = "${ex.requestMethod} ${ex.requestURI.path.trimEnd('/')}") {
                "POST /auth/login" -> {
                    val req = ex.body<EmailLoginRequest>()
                    val signed = store.signIn(req.email, req.password)
                    ex.reply(200, if (signed == null) AuthResponse(needsVerification = true, email = req.email, ok = false)
                        else AuthResponse(signed.first, signed.second, SubscriptionState()))
                }
                "POST /app/ping" -> { store.ping(ex.body<AppPingRequest>()); ex.reply(200, SimpleOk()) }
                "GET /app/version" -> ex.reply(200, store.appVersion)
                "GET /auth/me", "POST /auth/logout", "POST /backup", "GET /backup",
                "GET /routers", "POST /routers", "POST /routers/delete" -> account(ex, route)
                else -> throw StubError(404, "Route introuvable")
            }
        } catch (e: StubError) {
            ex.reply(e.status, ApiError(e.message.orEmpty()))
        }
    }

    private fun account(ex: HttpExchange, route: String) {
        val user = store.user(ex.bearer())
        when (route) {
            "GET /auth/me" -> ex.reply(200, MeResponse(user, SubscriptionState()))
            "POST /auth/logout" -> { store.signOut(ex.bearer()); ex.reply(200, SimpleOk()) }
            "POST /backup" -> {
                val req = ex.body<BackupPushRequest>()
                val saved = store.pushBackup(user.id, req.payload, req.version)
                ex.reply(200, BackupPushResponse(true, saved.version, saved.updatedAtEpochMs))
            }
            "GET /backup" -> ex.reply(200, store.backup(user.id) ?: BackupPullResponse())
            "GET /routers" -> store.routers(user.id).let { ex.reply(200, RoutersResponse(true, "", it, it.size)) }
            "POST /routers" -> {
                val req = ex.body<CreateRouterRequest>()
                ex.reply(200, CreateRouterResponse(true, "", store.addRouter(user.id, req.name, req.address)))
            }
            "POST /routers/delete" -> {
                val req = ex.body<DeleteRouterRequest>()
                store.deleteRouter(user.id, req.id, req.name)
                ex.reply(200, SimpleOk())
            }
        }
    }
}
