/*
 * Shared JUnit base for the app's UI tests: each test runs MainActivity in Robolectric against the
 * local SeaServer and drives it through the Compose rule. Before every test, startServer resets
 * the server, points the app's API base at it, and returns the app's process-wide singletons to
 * defaults so no state carries over. The helpers need a fixed order: launch must come first,
 * because started, vm and settle all dereference the scenario it stores. The waiting helpers poll
 * the semantics tree, and pollUntil also moves the main looper's clock so timed polling in the app
 * fires.
 */
package uk.zenmetia.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import uk.zenmetia.app.data.InviteLink
import uk.zenmetia.app.data.Prefs
import uk.zenmetia.app.data.SeaApi
import uk.zenmetia.app.data.TokenStore
import uk.zenmetia.app.data.installId
import uk.zenmetia.app.vpn.VpnState
import uk.zenmetia.app.vpn.VpnStatus
import uk.zenmetia.stub.SeaServer

/** Clicks through the node's semantics, so a node below the small test screen's edge is reached too. */
fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

/** Runs MainActivity against the server stand-in on this machine. */
abstract class AppTestBase {
    // The rule launches no activity, so it only attaches to whatever Compose content launch brings
    // up.
    @get:Rule val compose = createEmptyComposeRule()
    // One server object serves every test, which is why startServer resets it first.
    val server = SeaServer.instance
    val app: Application get() = ApplicationProvider.getApplicationContext()
    // It is null until launch runs, and the helpers that use it with !! fail before that.
    var scenario: ActivityScenario<MainActivity>? = null

    @Before fun startServer() {
        server.reset()
        // The app takes its API base from this system property, so requests go to the local
        // server.
        System.setProperty("zenmetia.api", server.base)
        // Clears any VPN status and pending invite link left by an earlier test.
        VpnState.set(VpnStatus())
        InviteLink.consume()
        // Each test has a new Application, while the app's singletons keep the first one: point
        // them at this test's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // Init runs first, then its preferences field is replaced, so the settings are read from
        // this test's Application.
        Prefs.init(app)
        Prefs::class.java.getDeclaredField("prefs").apply { isAccessible = true }
            .set(null, app.getSharedPreferences("zenmetia_settings", Context.MODE_PRIVATE))
        // Restores the appearance defaults that later tests expect, such as the Reset check for
        // SYSTEM and BLUE.
        Prefs.setTheme(Prefs.Theme.SYSTEM); Prefs.setAccent(Prefs.Accent.BLUE); Prefs.setButton(Prefs.Button.DROP)
        // Toggles each app in the current selection once, to undo what an earlier test picked.
        Prefs.setVpnAll(true); Prefs.vpnApps.value.forEach(Prefs::toggleVpnApp); Prefs.setBackground(0); Prefs.setLang(null)
    }

    // Runs only if a test launched the activity; tests that relaunch close the first scenario
    // themselves.
    @After fun close() { scenario?.close() }

    // A given intent, such as an invite link, is launched as is. Each call replaces the stored
    // scenario without closing the previous one.
    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> =
        (if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent))
            .also { scenario = it }

    /** The last activity the app started, left in place. */
    fun started(): Intent? {
        var intent: Intent? = null
        // onActivity runs the block before it returns, so the local variable is already set when
        // it is read.
        scenario!!.onActivity { intent = shadowOf(it).peekNextStartedActivity() }
        return intent
    }

    fun vm(): AppViewModel {
        lateinit var vm: AppViewModel
        // A provider on the activity returns the view model instance that the activity's own UI
        // uses.
        scenario!!.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        return vm
    }

    /** The app's own API client, signed in as the app would be after launch. */
    fun api() = SeaApi(TokenStore(app), installId(app), { "en" })

    /** Signs this install in as [email] by code, without the UI. */
    fun signIn(email: String): SeaApi {
        val api = api()
        api.requestCode(email)
        // The server's last mail to this address holds the code. The token from verify is stored
        // so that a later launch opens signed in.
        TokenStore(app).token = api.verify(email, server.lastMail(email)!!)
        TokenStore(app).email = email
        return api
    }

    fun waitFor(text: String, substring: Boolean = false, seconds: Long = 15): SemanticsNodeInteraction {
        // The timeout is in milliseconds: the default of 15 seconds becomes 15000. If no node
        // matches in time, waitUntil throws.
        compose.waitUntil(seconds * 1000) {
            compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
        }
        // With several matches, the first one is returned.
        return compose.onAllNodesWithText(text, substring = substring)[0]
    }

    fun waitForDescription(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits until the view model's running action (such as the refresh at launch) is done. */
    fun settle() = compose.waitUntil(15_000) { !vm().state.value.busy }

    /** Lets the sign-in poller's 2 s waits pass until [text] shows. */
    fun pollUntil(text: String) {
        // Up to 20 rounds of 2 s of looper time, 40 s in all. The short real sleep gives
        // background requests time to answer between rounds.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            compose.waitForIdle()
            Thread.sleep(100)
            if (compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()) return
        }
        // If the text never showed, this fails with an assertion naming it.
        compose.onNodeWithText(text).assertExists()
    }
}
