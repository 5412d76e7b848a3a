/*
 * Home screen tests: each test prepares the account through the API or server controls, then
 * launches the app and checks what Home shows and what reaches the server. The tests cover pings
 * and location choice, the trial, expiry with renewal and promo, sign-out, and accounts whose
 * accesses are all in use.
 */
package uk.zenmetia.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import uk.zenmetia.app.data.SeaApi
import uk.zenmetia.app.data.TokenStore

@RunWith(AndroidJUnit4::class)
class HomeTest : AppTestBase() {
    private val email = "home@example.com"

    @Test fun homeShowsStatusLocationsAndPingsAndSelectsACountry() {
        // Marking US as full on the server should leave its row disabled, which is checked below.
        server.full += "US"
        // Starting the trial before launch makes Home open with an active subscription of 3 days.
        signIn(email).trial()
        launch()
        waitFor("OFF")
        waitFor("3 days left")
        // Pings were measured and sent, so Auto names the fastest country with its ping.
        waitFor("Fastest: ", substring = true)
        settle()
        // Pings are keyed by node code, while the location sent to the server below is the country
        // code, DE.
        assertTrue(vm().state.value.pings.keys.containsAll(listOf("nl1", "de1")))
        compose.onNodeWithText("United States").assertIsNotEnabled()
        compose.onNodeWithText("Germany").tap()
        waitFor("Connect to Germany")
        assertEquals("DE", server.account(email).location)
    }

    @Test fun trialIsOfferedOnceThenTheExpiredViewRenewsAndRedeemsPromo() {
        signIn(email)
        launch()
        waitFor("Start free trial").tap()
        waitFor("3 days left")
        // Closed by hand because launch does not close an earlier scenario.
        scenario!!.close()

        // An end time one second in the past makes the subscription expired at the next launch.
        server.setUntil(email, System.currentTimeMillis() - 1000)
        launch()
        waitFor("Trial has ended")
        compose.onNodeWithText("Renew subscription").tap()
        // The link goes out through the view model's openUrl. Once openUrl is null and an activity
        // has started, the link has been opened.
        compose.waitUntil(10_000) { vm().openUrl.value == null && started() != null }
        assertTrue(started()!!.dataString!!.startsWith("${server.base}/cabinet?t="))

        server.addPromo("SPRING-2026", 30)
        compose.onNodeWithText("I have a promo code").tap()
        // Typed in lower case against the upper-case code added above, and still applied.
        compose.onNodeWithText("PROMO-XXXXXX").performTextInput("spring-2026")
        compose.onNodeWithText("Apply").tap()
        waitFor("Promo code applied: 30 days added")
        waitFor("30 days left")
    }

    @Test fun wrongPromoShowsTheServerErrorAndOtherAccountSignsOut() {
        signIn(email)
        launch()
        waitFor("I have a promo code")
        // Waits for the launch refresh to end so that it can't overwrite the promo result.
        settle()
        compose.onNodeWithText("I have a promo code").tap()
        compose.onNodeWithText("PROMO-XXXXXX").performTextInput("NOPE")
        compose.onNodeWithText("Apply").tap()
        waitFor("Unknown promo code")
        compose.onNodeWithText("Other account").tap()
        waitFor("Get sign-in link")
        // Signing out through Other account also clears the stored token.
        assertEquals(null, TokenStore(app).token)
    }

    @Test fun aFullSingleAccessOffersToDisconnectTheOtherDevice() {
        // A second install on the same email takes the trial's only access. The shared TokenStore
        // is then cleared so this install signs in on its own.
        val other = SeaApi(TokenStore(app), "other-install", { "en" })
        other.requestCode(email)
        TokenStore(app).token = other.verify(email, server.lastMail(email)!!)
        other.trial()
        TokenStore(app).clear()
        signIn(email)
        launch()
        waitFor("All accesses are in use")
        compose.onNodeWithText("Disconnect").tap()
        waitForDescription("Connect or disconnect")
    }

    @Test fun takingAnOccupiedAccessAsksFirst() {
        server.addPromo("P", 30)
        // The promo gives the account three accesses. Install 1 redeems it, installs 2 and 3 fetch
        // config, and so all three accesses are held when this install signs in.
        for (i in 1..3) {
            val other = SeaApi(TokenStore(app), "install-$i", { "en" })
            other.requestCode(email)
            TokenStore(app).token = other.verify(email, server.lastMail(email)!!)
            if (i == 1) other.promo("P") else other.config(emptyMap())
        }
        TokenStore(app).clear()
        signIn(email)
        launch()
        waitFor("All accesses are in use")
        compose.onAllNodesWithText("Take")[0].tap()
        waitFor("The device on this access will be disconnected. Take it?")
        // The dialog's Take button is composed after the row buttons, so the last match is picked.
        // With three row buttons, that is index 3.
        compose.onAllNodesWithText("Take")[compose.onAllNodesWithText("Take").fetchSemanticsNodes().size - 1].tap()
        waitFor("OFF")
    }
}
