package uk.zenmetia.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import uk.zenmetia.app.data.AppLocale
import uk.zenmetia.app.data.InviteLink
import uk.zenmetia.app.data.Prefs
import uk.zenmetia.app.ui.SeaTheme
import uk.zenmetia.app.vpn.Journal

class MainActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) {
        // Apply the app's chosen locale to the base context.
        super.attachBaseContext(AppLocale.wrap(newBase))
    }

    // A link delivered to the already-running instance.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // onNewIntent leaves getIntent unchanged, so the new intent is passed directly.
        InviteLink.offer(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge before super.onCreate.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Prefs must be initialised before setContent reads Prefs.theme.
        Prefs.init(this)
        Journal.init(this)
        // A recreated activity keeps its launch intent, so offering it again would repeat the
        // link.
        if (savedInstanceState == null) InviteLink.offer(intent) // fresh launch, not a recreation
        setContent {
            // Collecting the flow recomposes when the theme preference changes.
            val theme by Prefs.theme.collectAsState()
            val dark = when (theme) {
                Prefs.Theme.SYSTEM -> isSystemInDarkTheme()
                Prefs.Theme.LIGHT -> false
                Prefs.Theme.DARK -> true
            }
            // Re-apply edge-to-edge so the status/nav bar icons follow the in-app theme
            // rather than the system one.
            LaunchedEffect(dark) {
                // Runs again only when dark changes, not on every recomposition.
                enableEdgeToEdge(
                    statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT) { dark },
                    navigationBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT) { dark },
                )
            }
            SeaTheme(dark = dark) { SeaApp() }
        }
    }
}
