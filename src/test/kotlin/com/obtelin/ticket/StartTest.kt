/*
 * Checks shell startup and the basic commands through session(), each on a fresh testKoin() graph
 * with cleared preferences. It covers help and unknown-command errors, quit stopping the input,
 * the PIN prompt that must come before any command, settings set/show/export/import kept per
 * router, PIN set and clear, and portal preset lookup.
 */
package com.obtelin.ticket

import com.obtelin.ticket.data.prefs.AppPreferences
import org.junit.jupiter.api.Test
import java.io.File
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class StartTest {
    @Test
    fun `A1 help lists commands, a failure prints error and the shell goes on until quit`() {
        val out = testKoin().session("help\nnope now\nportal presets\nquit\nportal presets\n")
        assertContains(out, "settings set")
        assertContains(out, "error: unknown command 'nope now'")
        // "portal presets" appears before and after quit, but its line is printed once, so the
        // input after quit is never read.
        assertEquals(1, Regex("obtelin  ObteLin Sky").findAll(out).count(), "nothing runs after quit")
    }

    @Test
    fun `A1 a set PIN is asked first and a wrong one is refused`() {
        val koin = testKoin()
        koin.get<AppPreferences>().setPin("4321")
        // Once a PIN is set, the first input lines are read as PIN attempts: 1111 is refused and
        // 4321 unlocks the commands that follow.
        val out = koin.session("1111\n4321\nsettings show\n")
        assertContains(out, "error: wrong PIN")
        assertContains(out, "currency=CDF")
        // A session that gives only a wrong PIN never reaches settings show.
        assertFalse(koin.session("1111\n").contains("currency="), "no command runs before the PIN")
    }

    @Test
    fun `A2 settings set, show, export and import per router, PIN set and clear`() {
        val koin = testKoin()
        val prefs = koin.get<AppPreferences>()
        val file = File.createTempFile("settings", ".json")
        val out = koin.session(
            "settings set businessName=\"Chez Ana\" monitorIntervalSec=30 voucherCutGuides=true\n" +
                "settings set businessName=Other monitorIntervalSec=soon\nsettings set nothing=1\n" +
                "settings import file=${file.path}.missing\n",
        )
        // The first set applies all three values. The second is rejected at monitorIntervalSec,
        // leaving businessName at "Chez Ana".
        assertEquals("Chez Ana", prefs.businessName)
        assertEquals(30, prefs.monitorIntervalSec)
        assertTrue(prefs.voucherCutGuides)
        assertContains(out, "error: monitorIntervalSec: not a number")
        assertContains(out, "error: unknown setting nothing")

        // The currency is stored while r1 is active, so it belongs to r1 and not to the global
        // settings.
        prefs.activeRouterId = "r1"
        prefs.currency = "USD"
        prefs.activeRouterId = null
        // Exporting r1 and importing into r2 copies USD to r2. pin set then makes later sessions
        // start with a PIN prompt.
        koin.session("settings export file=${file.path} router=r1\nsettings import file=${file.path} router=r2\npin set pin=99\n")
        prefs.activeRouterId = "r2"
        assertEquals("USD", prefs.currency)
        assertTrue(prefs.checkPin("99"))
        // The session opens with 99 to pass the PIN prompt before pin clear can run.
        koin.session("99\npin clear\n")
        assertFalse(prefs.hasPin)
    }

    @Test
    fun `A3 portal presets list and pick by id`() {
        // An unknown id prints the first preset rather than an error.
        val out = testKoin().session("portal presets\nportal preset id=cafe\nportal preset id=unknown\n")
        assertContains(out, "hotel  Hotel Luxe")
        assertContains(out, "id=cafe")
        assertContains(out, "id=ora", message = "an unknown id falls back to the first preset")
    }
}
