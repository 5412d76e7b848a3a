/*
 * Sign-in tests on the signed-out screen, for the email link, the code, the messenger link and a
 * cached session. Link and messenger sign-in finish through the app's 2 s poller, so those tests
 * use pollUntil after triggering the server side.
 */
package uk.zenmetia.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import uk.zenmetia.app.data.TokenStore

@RunWith(AndroidJUnit4::class)
class SignInTest : AppTestBase() {
    @Test fun signsInByEmailLink() {
        launch()
        val button = waitFor("Get sign-in link")
        // The button stays disabled until an email is typed.
        button.assertIsNotEnabled()
        // The input has spaces and capitals. The message shows it trimmed with its case kept,
        // while the server files the mail under the lower-case address.
        compose.onNodeWithText("Email").performTextInput(" Ann@Example.com ")
        button.assertIsEnabled().tap()
        waitFor("We sent a sign-in link to Ann@Example.com")
        server.follow(server.lastMail("ann@example.com")!!)
        pollUntil("Start free trial")
        assertEquals("Ann@Example.com", TokenStore(app).email)
    }

    @Test fun anExpiredLinkReturnsToSignInAndBackCancelsThePoll() {
        launch()
        compose.onNodeWithText("Email").performTextInput("bob@example.com")
        waitFor("Get sign-in link").tap()
        waitFor("We sent a sign-in link to bob@example.com")
        server.expireSignIns()
        pollUntil("The sign-in has expired. Try again.")
        assertNull(TokenStore(app).token)

        compose.onNodeWithText("Email").performTextInput("bob@example.com")
        waitFor("Get sign-in link").tap()
        waitFor("We sent a sign-in link to bob@example.com")
        // Going back should stop the poll. Following the link afterwards must not sign the app in.
        compose.onNodeWithText("Back").tap()
        waitFor("Get sign-in link")
        server.follow(server.lastMail("bob@example.com")!!)
        // The text already shows, so this passes after one round of 2 s of looper time, letting a
        // poll that is still running fire.
        pollUntil("Get sign-in link")
        assertNull(TokenStore(app).token)
    }

    @Test fun signsInByCodeAndShowsAWrongCode() {
        launch()
        waitFor("Get sign-in link")
        // The code is requested through the view model, and the email keeps its surrounding
        // spaces, as in the link test.
        vm().requestCode(" Cod@Example.com ")
        waitFor("Enter the code sent to Cod@Example.com")
        compose.onNodeWithText("Code").performTextInput("000000")
        compose.onNodeWithText("Sign in").tap()
        waitFor("Wrong code")
        // Replaces the wrong code with the one the server mailed.
        compose.onNodeWithText("000000").performTextReplacement(server.lastMail("cod@example.com")!!)
        compose.onNodeWithText("Sign in").tap()
        waitFor("Start free trial")
    }

    @Test fun signsInWithTelegram() {
        launch()
        waitFor("Sign in with", substring = true).tap()
        waitFor("Confirm the sign-in in Telegram")
        // The link opens by itself once openUrl has been consumed and an activity has started.
        compose.waitUntil(10_000) { started() != null && vm().openUrl.value == null }
        val url = started()!!.dataString!!
        compose.onNodeWithText("Open Telegram").tap()
        compose.waitUntil(10_000) { vm().openUrl.value == null }
        server.follow(url)
        pollUntil("Start free trial")
        // This sign-in stores no email.
        assertNull(TokenStore(app).email)
    }

    @Test fun aStoredSessionOpensHomeFromTheCacheThenRefreshes() {
        signIn("cache@example.com")
        // A cached config with no subscription and trial available lets Home render without the
        // server.
        TokenStore(app).config = JSONObject().put("subscription", JSONObject.NULL).put("trial_available", true).toString()
        // The server can't be reached: Home still shows from the cache, with the error.
        System.setProperty("zenmetia.api", "http://127.0.0.1:1")
        launch()
        waitFor("Start free trial")
        compose.waitUntil(15_000) { vm().state.value.error != null }
        // The failed refresh sets the error, but the screen stays on Home.
        assertTrue(vm().state.value.screen is Screen.Home)
    }
}
