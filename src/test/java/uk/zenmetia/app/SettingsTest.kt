/*
 * Settings screen tests. settings() signs in with a trial, launches the app, waits for the launch
 * refresh and opens Settings. Each test then uses one page: account and sign-out, accesses,
 * appearance, language, problem report or the per-app VPN switch. Where the UI writes to Prefs or
 * the server, the tests check the result there too, not only on screen.
 */
package uk.zenmetia.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import uk.zenmetia.app.data.AppLocale
import uk.zenmetia.app.data.Background
import uk.zenmetia.app.data.Prefs
import uk.zenmetia.app.data.TokenStore

@RunWith(AndroidJUnit4::class)
class SettingsTest : AppTestBase() {
    private val email = "set@example.com"

    private fun settings() {
        signIn(email).trial()
        launch()
        waitForDescription("Settings")
        settle()
        compose.onNodeWithContentDescription("Settings").tap()
        // Section headers show in upper case, so the upper-case text marks the page as loaded.
        waitFor("Connection".uppercase())
    }

    @Test fun settingsShowTheAccountAndSignOut() {
        settings()
        waitFor(email)
        waitFor("System default")
        compose.onNodeWithText("Sign out").tap()
        waitFor("Get sign-in link")
        assertNull(TokenStore(app).token)
    }

    @Test fun accessesRenameShareCancelAndUnbind() {
        server.addPromo("THREE", 30)
        signIn(email).promo("THREE")
        launch()
        waitForDescription("Settings")
        settle()
        compose.onNodeWithContentDescription("Settings").tap()
        waitFor("Accesses").tap()
        waitFor("This device")
        compose.onNodeWithText("Access 2").tap()
        // Typed with spaces around it, but stored and shown trimmed as the label of the second
        // access.
        compose.onNodeWithText("Name").performTextInput("  Mum's phone  ")
        compose.onNodeWithText("Save").tap()
        waitFor("Mum's phone")
        assertEquals("Mum's phone", vm().accesses.value!!.getJSONArray("accesses").getJSONObject(1).getString("label"))

        compose.onAllNodesWithText("Share")[0].tap()
        waitFor("Scan with the camera to join")
        // The second part of the shared pair holds the invite JSON with its URL.
        val url = vm().shared.value!!.second.getString("url")
        compose.onNodeWithText("Copy").tap()
        waitFor("Copied")
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(url, clip.getItemAt(0).text.toString())
        // Send hands the invite card to the chooser as a PNG through the FileProvider.
        compose.onNodeWithText("Send").tap()
        // The started intent is the chooser, which holds the real send intent in EXTRA_INTENT.
        val send = started()!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        assertEquals("content://uk.zenmetia.app.share/share/sea-vpn-invite.png", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(url))
        compose.onNodeWithText("Cancel invite").tap()
        // Waits for the cancel request to finish before reading the accesses.
        compose.waitUntil(10_000) { vm().shared.value == null && !vm().state.value.busy }
        assertFalse(vm().accesses.value!!.getJSONArray("accesses").getJSONObject(1).getBoolean("invited"))

        // A second device takes access 3; unbinding it frees the access and signs it out.
        compose.onAllNodesWithText("Share")[1].tap()
        waitFor("Scan with the camera to join")
        val link = vm().shared.value!!.second.getString("url")
        compose.onNodeWithText("Done").tap()
        val guest = uk.zenmetia.app.data.SeaApi(TokenStore(app), "guest-install", { "en" })
        // The guest client shares TokenStore, so joining overwrites this install's token. Saving
        // the token and putting it back keeps this install signed in.
        val saved = TokenStore(app).token
        guest.joinInvite(link)
        TokenStore(app).token = saved
        // The app isn't told about the join, so the accesses are loaded again.
        vm().loadAccesses()
        waitFor("Unbind").tap()
        waitFor("The device on this access will be disconnected.")
        // The dialog's confirm button is composed last, so it is the last Unbind match.
        compose.onAllNodesWithText("Unbind")[compose.onAllNodesWithText("Unbind").fetchSemanticsNodes().size - 1].tap()
        // With no Unbind left, the access is free again.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Unbind").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun appearanceSetsThemeAccentShapeAndBackground() {
        settings()
        compose.onNodeWithText("Appearance").tap()
        waitFor("Dark").tap()
        compose.waitUntil(5_000) { Prefs.theme.value == Prefs.Theme.DARK }
        compose.onNodeWithText("Accent").tap()
        waitFor("Sunset").tap()
        compose.waitUntil(5_000) { Prefs.accent.value == Prefs.Accent.SUNSET }
        compose.onNodeWithContentDescription("Back").tap()
        compose.onNodeWithText("Button shape").tap()
        waitFor("Heart").tap()
        compose.waitUntil(5_000) { Prefs.button.value == Prefs.Button.HEART }
        compose.onNodeWithContentDescription("Back").tap()

        // A picked photo is kept, Home draws it, and the row removes it.
        val png = File(app.cacheDir, "photo.png")
        // Writes an 8x8 PNG to stand in for a photo picked from the gallery.
        png.outputStream().use { android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(runBlocking { Background.save(app, Uri.fromFile(png)) })
        // A non-zero background value marks a saved photo, and 0 means none, as the check after
        // Remove shows.
        Prefs.setBackground(System.currentTimeMillis())
        waitFor("Remove background").tap()
        compose.waitUntil(5_000) { Prefs.background.value == 0L }
        assertNull(Background.load(app))

        compose.onNodeWithText("Reset to defaults").tap()
        compose.waitUntil(5_000) { Prefs.theme.value == Prefs.Theme.SYSTEM && Prefs.accent.value == Prefs.Accent.BLUE }
    }

    @Test fun theLanguageIsStoredAndApplied() {
        settings()
        compose.onNodeWithText("Language").tap()
        waitFor("English")
        // Scrolls the list until the Deutsch row is composed, so that the tap below finds it.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Deutsch"))
        compose.onNodeWithText("Deutsch").tap()
        compose.waitUntil(10_000) { AppLocale.current(app) == "de" }
        scenario!!.onActivity { assertEquals("de", it.resources.configuration.locales[0].language) }
        assertEquals("de", Prefs.lang.value)
    }

    @Test fun aReportIsSentWithTheJournal() {
        settings()
        compose.onNodeWithText("Report a problem").tap()
        waitFor("What went wrong?")
        // The text field is the only node that accepts text input on this page.
        compose.onNode(hasSetTextAction()).performTextInput("No internet in the evening")
        compose.onNodeWithText("Send report").tap()
        waitFor("Report sent. Thank you!")
        // single() expects exactly one report, since the server is reset before each test.
        val text = server.reports.single().getString("text")
        assertTrue(text.contains("Человек пишет:\nNo internet in the evening"))
        // The report also carries a subscription line for the 3-day trial, taken from the app's
        // state.
        assertTrue(text.contains("Подписка: trial, активна=true, дней=3"))
    }

    @Test fun theAppsSwitchChoosesBetweenAllAndSelectedApps() {
        settings()
        compose.onNodeWithText("Apps").tap()
        waitFor("Every app goes through the VPN.")
        // The one toggleable node on the Apps page is the all-apps switch.
        compose.onNode(isToggleable()).tap()
        waitFor("No app is selected, so every app goes through the VPN.")
        assertFalse(Prefs.vpnAll.value)
        // Selecting an app through Prefs updates the page's text without a tap.
        Prefs.toggleVpnApp("org.example.browser")
        waitFor("Only the selected apps go through the VPN.")
        compose.onNodeWithContentDescription("Back").tap()
        waitFor("Connection".uppercase())
    }
}
