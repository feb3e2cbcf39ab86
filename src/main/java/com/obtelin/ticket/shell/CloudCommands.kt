/*
 * Shell commands of the cloud: the account (sign in by e-mail, who am I, saved accounts, switch,
 * sign out), the cloud backup (push, pull and restore, ensure account data, sync times), the local
 * backup (JSON export and import) and the app update (ping, check, snooze). The cloud and VPS base
 * URLs are the settings cloudBaseUrl and vpsApiBaseUrl.
 */
package com.obtelin.ticket.shell

import com.obtelin.ticket.data.backup.BackupService
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.CloudSyncService
import com.obtelin.ticket.data.cloud.ObteLinApiClient
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.update.AppUpdateService
import com.obtelin.ticket.data.update.clientInstallUrl
import org.koin.core.Koin
import java.io.File

/**
 * The services are lazy delegates: each is resolved from Koin on first use, then reused by every
 * command of this list.
 */
fun cloudCommands(koin: Koin): List<Command> {
    val api by lazy { koin.get<ObteLinApiClient>() }
    val session by lazy { koin.get<CloudSession>() }
    val sync by lazy { koin.get<CloudSyncService>() }
    val prefs by lazy { koin.get<AppPreferences>() }
    val routers by lazy { koin.get<RouterRepository>() }
    val backup by lazy { koin.get<BackupService>() }
    val update by lazy { koin.get<AppUpdateService>() }

    // Returns the signed-in user held by the session state. With none it throws
    // IllegalStateException, which stops any command that needs an account.
    fun signedIn() = session.user.value ?: error("Non connecte au cloud")
    fun whoAmI() = signedIn().let { u ->
        mapOf(
            "user" to "${u.email} (${u.id}) ${u.displayName}".trim(), "role" to u.role,
            "subscription" to session.subscription.value.let { "${it.plan} active=${it.active}" },
            "premium" to session.isPremium, "routers allowed" to session.allowedRouters(),
        )
    }

    return listOf(
        // C13 cloud account
        Command("cloud", "login", "email= password=  signs in by e-mail and binds the local data to the account") { a ->
            val r = api.loginEmail(a.req("email"), a.req("password")).getOrThrow()
            // getOrThrow on the line above rethrows a failed login. A reply without a user aborts
            // with Session inconnue before the session or preferences change.
            val user = r.user ?: error("Session inconnue")
            // The session is set first, then the e-mail is remembered, then ensureAccountData
            // binds the local data to this user id. A failed bind throws, so whoAmI is shown only
            // after it succeeds.
            session.setSession(user, r.subscription)
            prefs.lastSignInEmail = user.email
            sync.ensureAccountData(user.id).getOrThrow()
            whoAmI()
        },
        Command("cloud", "me", "who am I: the user and subscription as the cloud answers") {
            // The cloud's answer replaces the local session before whoAmI reads it, so the output
            // reflects the server rather than the cached user.
            val me = api.me().getOrThrow()
            session.setSession(me.user, me.subscription)
            whoAmI()
        },
        Command("cloud", "accounts", "the accounts saved on this device (* = signed in)") {
            // The signed-in account gets a leading *, the others a space, so the columns stay
            // aligned.
            session.savedAccounts.value.map { "${if (it.userId == session.user.value?.id) "*" else " "} ${it.userId}  ${it.email}  ${it.displayName}" }
        },
        Command("cloud", "switch", "user=<id or e-mail>  pushes this account's data, then loads the saved account's") { a ->
            val account = session.otherAccounts().firstOrNull { it.userId == a.req("user") || it.email.equals(a.req("user"), ignoreCase = true) }
                ?: error("Compte inconnu : ${a.req("user")}")
            // The account was matched on an exact id or a case-insensitive e-mail. getOrThrow
            // makes a failed switch throw before whoAmI runs.
            sync.switchToAccount(account).getOrThrow()
            whoAmI()
        },
        Command("cloud", "logout", "pushes the data, forgets this account on the device, signs out and wipes the local data") {
            // The account is forgotten on the device before parkCurrentAccount runs. The command's
            // result is whatever parkCurrentAccount returns.
            session.forgetCurrentAccount()
            sync.parkCurrentAccount()
        },

        // C14 cloud backup
        Command("cloud", "push", "pushes all local data to the account's backup") { sync.pushNow() },
        Command("cloud", "pull", "pulls the account's backup and restores it in place of the local data") {
            // Result.map turns a restored count of 3 into 3 router(s) and passes a failure through
            // unchanged rather than throwing here.
            sync.pullAndRestore().map { "$it router(s)" }
        },
        Command("cloud", "ensure", "binds the local data to the signed-in account (another account's is wiped, an empty one restored)") {
            // signedIn() throws first when no user is signed in, so ensureAccountData is never
            // reached without an id.
            sync.ensureAccountData(signedIn().id).map { "$it router(s)" }
        },
        Command("cloud", "status", "last backup and sync times") {
            // The values are read as they stand; the two times are in milliseconds.
            mapOf("signed in" to api.isLoggedIn(), "data account" to prefs.dataAccountId,
                "last backup ms" to prefs.lastCloudBackupMs, "last sync ms" to prefs.lastCloudSyncMs)
        },

        // C15 local backup
        Command("backup", "export", "file=<path>  writes plans and settings as JSON") { a ->
            File(a.req("file")).writeText(backup.exportJson())
            "written to ${a.req("file")}"
        },
        Command("backup", "import", "file=<path>  reads a backup written by backup export") { a ->
            backup.importJson(File(a.req("file")).readText()).map { "$it plan(s) restored" }
        },

        // C16 app update
        Command("app", "ping", "reports this install to the cloud") {
            // The ping carries how many routers are stored and whether the cloud session is signed
            // in.
            update.ping(routers.listRouters().size, api.isLoggedIn())
        },
        Command("app", "check", "[all=true]  a newer version, unless snoozed (all=true ignores the snooze)") { a ->
            update.check(a.bool("all", false))?.let {
                // all=true is passed as the snooze override. A null check result yields the text
                // no newer version instead of a map.
                mapOf("version" to "${it.remote.versionName} (${it.remote.versionCode})", "current" to it.currentCode,
                    "forced" to it.forced, "url" to it.remote.clientInstallUrl(), "changes" to it.remote.changelog)
            } ?: "no newer version"
        },
        Command("app", "snooze", "[code=<version code>]  no reminder up to that version (default: the newest)") { a ->
            val code = a.opt("code")?.toLong() ?: update.check(ignoreSnooze = true)?.remote?.versionCode ?: error("Aucune mise a jour")
            // code= must parse as Long, or toLong throws NumberFormatException. Without it, the
            // newest remote code is fetched with the snooze ignored, and when no update exists at
            // all the command aborts with Aucune mise a jour.
            update.snooze(code)
            "snoozed up to $code"
        },
    )
}
