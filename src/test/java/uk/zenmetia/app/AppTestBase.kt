package uk.zenmetia.app

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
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
import uk.zenmetia.app.data.SeaApi
import uk.zenmetia.app.data.TokenStore
import uk.zenmetia.app.data.installId
import uk.zenmetia.app.vpn.VpnState
import uk.zenmetia.app.vpn.VpnStatus
import uk.zenmetia.stub.SeaServer

/** Runs MainActivity against the server stand-in on this machine. */
abstract class AppTestBase {
    @get:Rule val compose = createEmptyComposeRule()
    val server = SeaServer.instance
    val app: Application get() = ApplicationProvider.getApplicationContext()
    var scenario: ActivityScenario<MainActivity>? = null

    @Before fun startServer() {
        server.reset()
        System.setProperty("zenmetia.api", server.base)
        VpnState.set(VpnStatus())
        InviteLink.consume()
    }

    @After fun close() { scenario?.close() }

    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> =
        (if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent))
            .also { scenario = it }

    fun vm(): AppViewModel {
        lateinit var vm: AppViewModel
        scenario!!.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        return vm
    }

    /** The app's own API client, signed in as the app would be after launch. */
    fun api() = SeaApi(TokenStore(app), installId(app), { "en" })

    /** Signs this install in as [email] by code, without the UI. */
    fun signIn(email: String): SeaApi {
        val api = api()
        api.requestCode(email)
        TokenStore(app).token = api.verify(email, server.lastMail(email)!!)
        TokenStore(app).email = email
        return api
    }

    fun waitFor(text: String, substring: Boolean = false, seconds: Long = 15): SemanticsNodeInteraction {
        compose.waitUntil(seconds * 1000) {
            compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onAllNodesWithText(text, substring = substring)[0]
    }

    fun waitForDescription(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Lets the sign-in poller's 2 s waits pass until [text] shows. */
    fun pollUntil(text: String) {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            compose.waitForIdle()
            Thread.sleep(100)
            if (compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()) return
        }
        compose.onNodeWithText(text).assertExists()
    }
}
