/*
 * Checks rules below the UI: how API errors turn into messages, that calls need a token, which
 * hosts the pinger keeps, and how the journal trims its lines and survives a restart. restart()
 * clears the journal's static file and line list by reflection, so the next init reloads them from
 * disk as a new process would.
 */
package uk.zenmetia.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import uk.zenmetia.app.data.Pinger
import uk.zenmetia.app.data.TokenStore
import uk.zenmetia.app.vpn.Journal

@RunWith(AndroidJUnit4::class)
class RulesTest : AppTestBase() {
    @Test fun serverErrorsBecomeTheirMessageAndCallsNeedTheToken() {
        val api = api()
        // The error's text becomes the IOException message, which the UI can show as is.
        assertEquals("Please check the email", assertThrows(IOException::class.java) { api.requestCode("no-at-sign") }.message)
        // This client was made before any sign-in, so it has no token to send.
        assertEquals("Please sign in again", assertThrows(IOException::class.java) { api.config(emptyMap()) }.message)
        signIn("rules@example.com")
        // The same client now succeeds, because it reads the token that signIn stored.
        assertEquals(true, api.config(emptyMap()).getBoolean("trial_available"))
        // The first trial call succeeds and the second one throws.
        assertEquals("The trial was already used", api.trial().let { assertThrows(IOException::class.java) { api.trial() }.message })
        // TokenStore.mux is read from the stored config JSON, so setting mux there turns it on.
        TokenStore(app).config = api.config(emptyMap()).put("mux", true).toString()
        assertTrue(TokenStore(app).mux)
    }

    @Test fun pingerLeavesUnreachableHostsOut() {
        val pings = runBlocking { Pinger.measure(mapOf("nl1" to "127.0.0.2", "gone" to "127.0.0.9")) }
        assertEquals(setOf("nl1"), pings.keys)
    }

    /** Forgets the journal in memory, as a new process would. */
    private fun restart() {
        Journal::class.java.getDeclaredField("file").apply { isAccessible = true }.set(null, null)
        (Journal::class.java.getDeclaredField("lines").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
    }

    @Test fun theJournalKeepsItsLast400LinesInItsFileAcrossARestart() {
        restart()
        Journal.init(app)
        repeat(410) { Journal.i("line $it") }
        restart()
        Journal.init(app)
        val lines = Journal.read()
        assertEquals(400, lines.size)
        assertTrue(lines.first().endsWith("line 10") && lines.last().endsWith("line 409"))
        // The file on disk is trimmed to 400 lines as well, not just the list in memory.
        assertEquals(400, File(app.filesDir, "journal.txt").readLines().size)
    }
}
