/*
 * Checks cloud account and sync rules one at a time: the saved accounts and cached session in
 * CloudSession, premium status and the router cap, and the cap as the shell enforces it. It also
 * covers backup merge and replace through CloudSyncService.restore, pull failures, the auto-push
 * hold counter and the update offer from AppUpdateService. Tests that need no server use a bare
 * Koin container or CloudSession directly; the others start a local cloud server and reach it
 * through cloudKoin. Saved accounts live in AppPreferences, so a second CloudSession on the same
 * preferences sees what the first one wrote.
 */
package com.obtelin.ticket.cloud

import com.obtelin.stubs.cloud.CloudStub
import com.obtelin.ticket.core.storeTickets
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.CloudSyncBus
import com.obtelin.ticket.data.cloud.CloudSyncService
import com.obtelin.ticket.data.cloud.CloudUser
import com.obtelin.ticket.data.cloud.ObteLinApiClient
import com.obtelin.ticket.data.cloud.SubscriptionState
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.TicketRepository
import com.obtelin.ticket.data.update.AppUpdateService
import com.obtelin.ticket.domain.model.CloudBackup
import com.obtelin.ticket.paid
import com.obtelin.ticket.session
import com.obtelin.ticket.testKoin
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CloudRulesTest {
    @Test
    fun `saved accounts keep the newest eight first and outlive sign-out, the cached session comes back unverified`() {
        val prefs = testKoin().get<AppPreferences>()
        val session = CloudSession(prefs)
        (1..9).forEach { prefs.cloudToken = "t$it"; session.setSession(CloudUser("u$it", "u$it@x.org"), null) }
        // Each sign-in above set its token in preferences first, and the saved account picks it up
        // from there, as t3b shows below.
        prefs.cloudToken = "t3b"
        session.setSession(CloudUser("u3", "u3@x.org", displayName = "Three"), SubscriptionState(active = true))
        // Nine sign-ins against a limit of eight push out the oldest, u1. Signing in again as u3
        // moves it to the front instead of adding a duplicate.
        assertEquals(listOf("u3", "u9", "u8", "u7", "u6", "u5", "u4", "u2"), session.savedAccounts.value.map { it.userId })
        // The repeated sign-in also refreshes the saved name and token.
        assertEquals("Three" to "t3b", session.savedAccounts.value[0].let { it.displayName to it.token })
        // Without a display name, the e-mail address is saved as the name.
        assertEquals("u9@x.org", session.savedAccounts.value[1].displayName)
        // Every saved account except the current one: 8 - 1 = 7.
        assertEquals(7, session.otherAccounts().size)

        val restarted = CloudSession(prefs)
        assertEquals(session.savedAccounts.value, restarted.savedAccounts.value)
        // A cache restore brings back the user and the subscription, but verified stays false.
        assertTrue(restarted.restoreFromCache() && restarted.user.value?.id == "u3" && restarted.hasActiveSubscription)
        assertFalse(restarted.verified.value)

        restarted.forgetCurrentAccount()
        restarted.clear()
        // forgetCurrentAccount drops u3 from the eight, and clear does not touch the rest.
        assertEquals(7, restarted.savedAccounts.value.size)
        // After clear, nothing is left to restore from the same preferences.
        assertFalse(CloudSession(prefs).restoreFromCache())
    }

    @Test
    fun `premium needs an active unexpired subscription or the admin role, and the router cap follows`() {
        val s = CloudSession()
        // With no session there is no router allowance.
        assertEquals(0, s.allowedRouters())
        s.setSession(CloudUser("u1", "a@x.org"), SubscriptionState())
        assertFalse(s.isPremium)
        assertFalse(s.canAddRouter(0))
        // A signed-in user without an active subscription must still choose a plan.
        assertTrue(s.needsPlanChoice(activationDecided = false))
        val now = System.currentTimeMillis()
        // active is true but the expiry is a second in the past, so the subscription does not
        // count and is reported as lapsed.
        s.updateSubscription(SubscriptionState(active = true, expiresAtEpochMs = now - 1000, lapsed = true, maxRouters = 5))
        assertFalse(s.isPremium)
        assertTrue(s.subscriptionLapsed)
        s.updateSubscription(SubscriptionState(active = true, expiresAtEpochMs = now + 60_000, maxRouters = 0))
        assertTrue(s.isPremium)
        // A cap of 0 still allows the first router (count 0) but not a second.
        assertEquals(listOf(true, false), listOf(s.canAddRouter(0), s.canAddRouter(1)))
        // isRouterUnlocked(1) is also false under this cap.
        assertFalse(s.isRouterUnlocked(1))
        s.updateSubscription(SubscriptionState(active = true, maxRouters = -1))
        // A cap of -1 means no limit and is reported as Int.MAX_VALUE.
        assertEquals(Int.MAX_VALUE, s.usableRouterCount())
        s.setSession(CloudUser("u2", "b@x.org", role = "admin"), SubscriptionState())
        // The admin role gives premium without any active subscription, and its allowance is -1.
        assertTrue(s.isPremium && !s.hasActiveSubscription)
        assertEquals(-1, s.allowedRouters())
    }

    @Test
    fun `from the start, routers are added only within the paid cap and a router past it is refused`() {
        CloudStub(cloudSeed).start().use { cloud ->
            val koin = cloudKoin(cloud)
            val add = "router add id=r1 name=Shop host=127.0.0.1 user=admin password=x\n"
            val refused = "error: Abonnement requis pour ajouter un routeur."
            // Both the signed-out case and the signed-in case without a subscription are refused.
            assertContains(koin.session(add), refused)
            assertContains(koin.session(ANA + add), refused)
            // Adding r1 twice counts as one router, so only r2, past the cap of one, is refused.
            val capped = koin.paid(1).session(add + add + "router add id=r2 name=Home host=127.0.0.1 user=admin password=x\nrouter list\n")
            assertEquals(1, Regex(refused).findAll(capped).count())
            assertContains(capped, "* r1  Shop")
            // Dropping the subscription afterwards also blocks testing and selecting the existing
            // router, with one error per command.
            koin.get<CloudSession>().updateSubscription(SubscriptionState())
            assertContains(koin.session("router test\nrouter use id=r1\n"), "> error: Abonnement requis pour utiliser ce routeur.\n".repeat(2))
        }
    }

    @Test
    fun `a backup restores routers, their settings, plans and tickets, replacing wipes first, else the active router stays`() {
        val source = testKoin().paid()
        source.session("router add id=r1 name=Shop host=127.0.0.1 user=admin password=x\nsettings set currency=USD\n" +
            "plan save id=p1 name=Day price=500 sync=false\n")
        source.storeTickets("v1")
        // encodeDefaults keeps default-valued fields in the text, and the round trip through JSON
        // shows the backup survives serialization.
        val json = Json { encodeDefaults = true }
        val text = json.encodeToString(CloudBackup.serializer(), source.get<CloudSyncService>().buildBackup())
        val backup = json.decodeFromString(CloudBackup.serializer(), text)

        val target = testKoin().paid()
        target.session("router add id=r2 name=Home host=127.0.0.2 user=admin password=x\n")
        val sync = target.get<CloudSyncService>()
        val routers = target.get<RouterRepository>()
        // restore merges by default: it reports 1, r1 is added next to r2, and r2 stays active.
        assertEquals(1, runBlocking { sync.restore(backup) }.getOrThrow())
        assertEquals(listOf("r1", "r2"), routers.listRouters().map { it.id }.sorted())
        assertEquals("r2", routers.getActiveRouter()?.id)
        // Settings are restored under r1's own scope.
        assertEquals("USD", target.get<AppPreferences>().exportScopedSettings("r1")["pref_currency"])
        assertEquals(listOf("Day"), target.get<PlanRepository>().listAllPlansForBackup().map { it.name })
        assertEquals(listOf("v1"), target.get<TicketRepository>().listAllTicketsForBackup().map { it.username })

        // replace wipes the target first, so only r1 remains, and it becomes the active router.
        runBlocking { sync.restore(backup, replace = true) }.getOrThrow()
        assertEquals(listOf("r1"), routers.listRouters().map { it.id })
        assertEquals("r1", routers.getActiveRouter()?.id)
    }

    @Test
    fun `a pull without a backup gives null and a broken one fails`() {
        CloudStub(cloudSeed).start().use { cloud ->
            val koin = cloudKoin(cloud)
            koin.session(ANA)
            val sync = koin.get<CloudSyncService>()
            // A signed-in account with nothing stored pulls null, which is not an error.
            assertNull(runBlocking { sync.pull() }.getOrThrow())
            // A payload that is not valid JSON is pushed straight through the API client, without
            // going through buildBackup.
            runBlocking { koin.get<ObteLinApiClient>().pushBackup("{broken", "d1", 3) }.getOrThrow()
            // pull fails on this payload instead of returning null.
            assertTrue(runBlocking { sync.pull() }.isFailure)
        }
    }

    @Test
    fun `auto-push waits while a hold is on, holds nest, an extra release stays at zero, a failed push is no sync`() {
        CloudStub(cloudSeed).start().use { cloud ->
            val koin = cloudKoin(cloud)
            koin.session(ANA)
            val sync = koin.get<CloudSyncService>().apply { startAutoSync() }
            // Holds nest: two holds and one release leave one hold on.
            sync.holdAutoPush(); sync.holdAutoPush(); sync.releaseAutoPush()
            koin.get<CloudSyncBus>().notifyChanged()
            // Waiting past the debounce shows that the change stays unpushed while a hold is on.
            Thread.sleep(CloudSyncService.AUTO_PUSH_DEBOUNCE_MS + 700)
            assertNull(cloud.store.backup("u1"))
            // The second release brings the count to zero, and the third must not take it below
            // zero.
            sync.releaseAutoPush(); sync.releaseAutoPush()
            assertEquals(0, sync.autoPushHold)
            koin.get<CloudSyncBus>().notifyChanged()
            val deadline = System.currentTimeMillis() + 10_000
            // The push follows the debounce asynchronously, so the test polls for up to 10 s.
            while (cloud.store.backup("u1") == null && System.currentTimeMillis() < deadline) Thread.sleep(100)
            assertTrue(cloud.store.backup("u1") != null)
            val prefs = koin.get<AppPreferences>()
            // Waits for the successful push to record its time before that time is reset.
            while (prefs.lastCloudSyncMs == 0L && System.currentTimeMillis() < deadline) Thread.sleep(100)
            // With the server gone and the sync time zeroed, the failing push attempt must leave
            // the time at zero.
            cloud.close(); prefs.lastCloudSyncMs = 0L
            koin.get<CloudSyncBus>().notifyChanged()
            Thread.sleep(CloudSyncService.AUTO_PUSH_DEBOUNCE_MS + 2000)
            assertEquals(0L, prefs.lastCloudSyncMs, "a failed push is no sync")
        }
    }

    /** What `check` offers with [current] as this build and the stand-in's [version] JSON as the latest. */
    private fun offered(current: Long, version: String, snoozed: Long = 0, all: Boolean = false) =
        CloudStub("""{"appVersion": $version}""").start().use { cloud ->
            val koin = cloudKoin(cloud)
            // dismissedUpdateCode holds the snoozed version code.
            koin.get<AppPreferences>().dismissedUpdateCode = snoozed
            // current 0 leaves the property unset, the case where the build's code is unknown.
            if (current > 0) System.setProperty("obtelin.versionCode", "$current")
            // The property is cleared even when check throws, so no other test sees it.
            try { runBlocking { koin.get<AppUpdateService>().check(all) } } finally { System.clearProperty("obtelin.versionCode") }
        }

    @Test
    fun `an update is offered only when newer, installable and not snoozed, unless forced`() {
        // v6 leaves its object open, so each case can add fields before the closing brace.
        val v6 = """{"version_code": 6, "apk_url": "http://127.0.0.1/a.apk""""
        // With no current version code, nothing is offered.
        assertNull(offered(0, "$v6}"))
        // When the build already has the latest code, nothing is offered.
        assertNull(offered(6, "$v6}"))
        // Without an apk_url there is nothing to install, so nothing is offered.
        assertNull(offered(5, """{"version_code": 6}"""))
        // Version 6, once snoozed, is not offered to build 5.
        assertNull(offered(5, "$v6}", snoozed = 6))
        // all=true shows it despite the snooze, and not as forced.
        assertEquals(false, offered(5, "$v6}", snoozed = 6, all = true)?.forced)
        // is_forced, or a min_supported_code above the current build, overrides the snooze and
        // forces the update.
        assertEquals(true, offered(5, "$v6, \"is_forced\": true}", snoozed = 6)?.forced)
        assertEquals(true, offered(5, "$v6, \"min_supported_code\": 6}", snoozed = 6)?.forced)
    }
}
