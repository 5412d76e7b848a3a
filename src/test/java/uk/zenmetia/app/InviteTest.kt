/*
 * Invite tests: invite() creates an owner account on the server with three accesses and shares one
 * of them, then signs out and returns the invite URL. Each test then joins with that invite in a
 * different way: by typing the code, by a link at launch while signed out, or by a link that
 * arrives while another account is signed in.
 */
package uk.zenmetia.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import uk.zenmetia.app.data.SeaApi
import uk.zenmetia.app.data.TokenStore

@RunWith(AndroidJUnit4::class)
class InviteTest : AppTestBase() {
    /** The owner's account with three accesses, one shared: the invite link. */
    private fun invite(): String {
        server.addPromo("OWNER", 30)
        val owner = SeaApi(TokenStore(app), "owner-install", { "en" })
        owner.requestCode("owner@example.com")
        TokenStore(app).token = owner.verify("owner@example.com", server.lastMail("owner@example.com")!!)
        owner.promo("OWNER")
        // Takes the slot of the second access in the account's list, the one to be shared.
        val free = owner.accesses().getJSONArray("accesses").getJSONObject(1).getString("slot")
        val url = owner.share(free).getString("url")
        // Leaves the store empty, so each test starts signed out.
        TokenStore(app).clear()
        return url
    }

    /** The link opened from outside while the app runs (singleTop: onNewIntent). */
    private fun deliverLink(link: String) = scenario!!.onActivity {
        // onNewIntent is protected, so it is reached by reflection on the running activity.
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
            .apply { isAccessible = true }.invoke(it, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    @Test fun joinsWithAnInviteCode() {
        val link = invite()
        launch()
        waitFor("I have an invite code").tap()
        // Only the link's last path segment is typed, which shows that the bare code works too.
        compose.onNodeWithText("Invite code or link").performTextInput(link.substringAfterLast('/'))
        compose.onNodeWithText("Join").tap()
        waitFor("30 days left")
    }

    @Test fun anInviteLinkFromOutsideJoinsWhenSignedOut() {
        val link = invite()
        // setClass makes the intent explicit, as ActivityScenario.launch needs.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, MainActivity::class.java))
        waitFor("30 days left")
    }

    @Test fun aSignedInPersonConfirmsBeforeSwitchingToTheInvite() {
        val link = invite()
        signIn("me@example.com")
        launch()
        waitFor("Start free trial")
        settle()
        deliverLink(link)
        waitFor("Switch").tap()
        waitFor("30 days left")
        // After the switch, no email is stored, because the session now comes from the invite.
        assertEquals(null, TokenStore(app).email)
        // A used invite is gone.
        settle()
        deliverLink(link)
        waitFor("Switch").tap()
        waitFor("This invite is not valid any more")
    }
}
