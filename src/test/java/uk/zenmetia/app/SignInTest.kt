package uk.zenmetia.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import uk.zenmetia.app.data.TokenStore

@RunWith(AndroidJUnit4::class)
class SignInTest : AppTestBase() {
    @Test fun signsInByEmailLink() {
        launch()
        val button = waitFor("Get sign-in link")
        button.assertIsNotEnabled()
        compose.onNodeWithText("Email").performTextInput(" Ann@Example.com ")
        button.assertIsEnabled().tap()
        waitFor("We sent a sign-in link to Ann@Example.com")
        server.follow(server.lastMail("ann@example.com")!!)
        pollUntil("Start free trial")
        assertEquals("Ann@Example.com", TokenStore(app).email)
    }
}
