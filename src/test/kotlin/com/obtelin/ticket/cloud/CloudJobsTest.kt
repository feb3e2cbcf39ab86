/*
 * Runs the command shell end to end against a local cloud server seeded from
 * stubs/cloud/seed.json. It covers sign-in and saved accounts, automatic and manual sync between
 * two app instances, local backup files and the update check. Each test builds a fresh Koin
 * container with cloudKoin, feeds newline-separated commands to session, and asserts on the echoed
 * output and on the server's store. Two containers pointed at the same server act as two devices
 * sharing one account.
 */
package com.obtelin.ticket.cloud

import com.obtelin.stubs.cloud.CloudStub
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.CloudSyncService
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.paid
import com.obtelin.ticket.session
import com.obtelin.ticket.testKoin
import org.junit.jupiter.api.Test
import org.koin.core.Koin
import java.io.File
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Read once, relative to the working directory; every server in these tests starts from this text.
 */
val cloudSeed: String = File("stubs/cloud/seed.json").readText()

/** The app on clean state with its cloud base URL pointed at [cloud]. */
fun cloudKoin(cloud: CloudStub): Koin = testKoin().also { it.get<AppPreferences>().cloudBaseUrl = cloud.cloudUrl }

/**
 * The line ends in a newline, so other commands can follow it in the same session text.
 */
const val ANA = "cloud login email=ana@example.org password=anapass\n"

class CloudJobsTest {
    @Test
    fun `C13 sign in by e-mail, who am I unpaid, saved accounts, switch and sign out`() {
        CloudStub(cloudSeed).start().use { cloud ->
            val koin = cloudKoin(cloud)
            val out = koin.session(
                "cloud login email=ana@example.org password=nope\ncloud login email=new@example.org password=newpass\n" + ANA +
                    "cloud login email=ben@example.org password=benpass\ncloud accounts\ncloud switch user=ana@example.org\n" +
                    "cloud logout\ncloud accounts\ncloud me\n",
            )
            // The wrong password and the unverified new address each fail sign-in with their own
            // error.
            assertContains(out, "error: E-mail ou mot de passe incorrect")
            assertContains(out, "error: Adresse e-mail à vérifier avant la connexion")
            // Ana, signed in without a subscription, gets no premium and no routers.
            assertContains(out, "user=ana@example.org (u1) Ana\nrole=user\nsubscription=none active=false\npremium=false\nrouters allowed=0")
            // The current account is starred and listed first; signing in as Ben put him ahead of
            // Ana.
            assertContains(out, "* u2  ben@example.org  Ben\n  u1  ana@example.org  Ana")
            // Ana's address shows up twice: once at sign-in and once after the switch back.
            assertEquals(2, Regex("user=ana@example.org").findAll(out).count(), "switched back to Ana")
            // After sign-out, the saved list still holds Ben, unstarred, and cloud me fails with
            // an expired session.
            assertContains(out, ">   u2  ben@example.org  Ben\n> error: Session expirée")

            // The server revokes the one remaining saved token, so switching to it has to fail.
            cloud.store.signOut(koin.get<CloudSession>().savedAccounts.value.single().token)
            val dead = koin.session("cloud switch user=u2\ncloud accounts\n")
            // The dead account is also dropped from the saved list.
            assertContains(dead, "error: Session expirée\n> (none)")
        }
        // With the cloud out of reach, the push before a switch fails and the local data stays.
        val cloud = CloudStub(cloudSeed).start()
        val koin = cloudKoin(cloud)
        koin.session("cloud login email=ben@example.org password=benpass\n$ANA")
        // router add is refused without a subscription, so the container goes through paid first.
        koin.paid().session("router add id=r1 name=Shop host=127.0.0.1 user=admin password=x\n")
        cloud.close()
        assertContains(koin.session("cloud switch user=ben@example.org\nrouter list\n"), "* r1  Shop")
    }

    @Test
    fun `C14 changes are pushed while the shell runs, another device signs in and gets them back, push and pull`() {
        CloudStub(cloudSeed).start().use { cloud ->
            val koin = cloudKoin(cloud)
            koin.get<CloudSyncService>().startAutoSync() // as Main starts it with the shell
            koin.session(ANA)
            koin.paid().session("router add id=r1 name=Shop host=127.0.0.1 user=admin password=x\nplan save id=p1 name=Day price=500 sync=false\n")
            val deadline = System.currentTimeMillis() + 15_000
            // Auto-push runs on its own schedule, so the test polls the server's backup for up to
            // 15 s until the later plan arrives.
            while (cloud.store.backup("u1")?.payload?.contains("\"Day\"") != true && System.currentTimeMillis() < deadline) Thread.sleep(200)
            assertContains(cloud.store.backup("u1")?.payload.orEmpty(), "\"name\":\"Shop\"")

            val other = cloudKoin(cloud)
            // The second container stands for another device: signing in as Ana brings back her
            // router and plan, and it then pushes a plan of its own.
            val out = other.session(ANA + "router list\nplan list\nplan save id=p2 name=Week price=2000 sync=false\ncloud push\ncloud status\n")
            assertContains(out, "* r1  Shop  127.0.0.1:8728")
            assertContains(out, "InternetPlan(id=p1, name=Day")
            // status names the account whose data is held.
            assertContains(out, "data account=u1")
            assertContains(cloud.store.backup("u1")?.payload.orEmpty(), "\"Week\"")
            // The server keeps the routers as a list of their own, next to the backup payload.
            assertEquals(listOf("Shop"), cloud.store.routers("u1").map { it.name })

            // Deleting p2 locally and then pulling brings it back from the server's backup.
            val pulled = other.session("plan delete id=p2\ncloud pull\nplan list\ncloud ensure\n")
            // The pull reports its router count before plan list runs.
            assertContains(pulled, "1 router(s)\n> InternetPlan(id=p1")
            assertContains(pulled, "InternetPlan(id=p2, name=Week")
        }
    }

    @Test
    fun `C15 local backup exports plans and settings and imports them back`() {
        val file = File.createTempFile("backup", ".json")
        val koin = testKoin()
        // The export writes to a temp file, and the import later reads it back into the same
        // container.
        koin.session("plan save id=p1 name=Day price=500 sync=false\nsettings set businessName=Ana currency=USD\nbackup export file=$file\n")
        val out = koin.session("plan delete id=p1\nsettings set businessName=Ben\nbackup import file=$file\nplan list\n")
        assertContains(out, "1 plan(s) restored\n> InternetPlan(id=p1, name=Day")
        // The import also restores the business name over the later "Ben".
        assertEquals("Ana", koin.get<AppPreferences>().businessName)
    }

    @Test
    fun `C16 app ping is recorded, a newer version is found, snoozed and found again when asked`() {
        CloudStub(cloudSeed).start().use { cloud ->
            val koin = cloudKoin(cloud)
            // The build's version code comes from this system property; it is cleared in finally
            // so that later tests see no value.
            System.setProperty("obtelin.versionCode", "1")
            try {
                val out = koin.session("app ping\napp check\napp snooze\napp check\napp check all=true\n")
                val ping = cloud.store.pings.getValue(koin.get<AppPreferences>().installId)
                // The ping is filed under the install id and reports version 1, signed out, with
                // no routers.
                assertTrue(ping.versionCode == 1L && !ping.signedIn && ping.routers == 0)
                assertContains(out, "version=1.1 (2)\ncurrent=1\nforced=false\nurl=http://127.0.0.1/updates/obtelin-1.1.apk")
                // Snoozing hides version 2 from a plain check, and check with all=true shows it
                // again.
                assertContains(out, "snoozed up to 2\n> no newer version\n> version=1.1 (2)")
            } finally {
                System.clearProperty("obtelin.versionCode")
            }
        }
    }
}
