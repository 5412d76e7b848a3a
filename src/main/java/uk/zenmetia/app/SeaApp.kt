package uk.zenmetia.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import org.json.JSONObject
import uk.zenmetia.app.data.Background
import uk.zenmetia.app.data.InviteLink
import uk.zenmetia.app.data.Prefs
import uk.zenmetia.app.ui.AccentScreen
import uk.zenmetia.app.ui.AccessesScreen
import uk.zenmetia.app.ui.AppearanceScreen
import uk.zenmetia.app.ui.AppsScreen
import uk.zenmetia.app.ui.ButtonShapeScreen
import uk.zenmetia.app.ui.CodeScreen
import uk.zenmetia.app.ui.HomeScreen
import uk.zenmetia.app.ui.LanguageScreen
import uk.zenmetia.app.ui.ReportScreen
import uk.zenmetia.app.ui.SettingsScreen
import uk.zenmetia.app.ui.SignInScreen
import uk.zenmetia.app.ui.WaitingScreen
import uk.zenmetia.app.vpn.Phase
import uk.zenmetia.app.vpn.VpnState

sealed interface Screen {
    data object SignIn : Screen
    /** The code sent to the email is asked for. */
    data class Verify(val email: String) : Screen
    /** A sign-in link (email) or Telegram (url) is being waited for. */
    data class Waiting(val email: String?, val url: String?) : Screen
    data class Home(val config: JSONObject) : Screen
}

data class UiState(
    val screen: Screen = Screen.SignIn,
    val busy: Boolean = false,
    val error: String? = null,
    /** Node code to its measured ping in ms. */
    val pings: Map<String, Long> = emptyMap(),
)

/** The navigation root: each screen with the view model's actions, settings pages over Home. */
@Composable
fun SeaApp() {
    val vm: AppViewModel = viewModel()
    val state by vm.state.collectAsState()
    val vpn by VpnState.status.collectAsState()
    val url by vm.openUrl.collectAsState()
    val invite by InviteLink.pending.collectAsState()
    val bg by Prefs.background.collectAsState()
    val ctx = LocalContext.current
    // The settings page shown over Home, null for Home itself; it survives a language change.
    var page by rememberSaveable { mutableStateOf<String?>(null) }
    val photo = remember(bg) { if (bg != 0L) Background.load(ctx) else null }
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) vm.connect()
    }
    LaunchedEffect(url) {
        url?.let {
            runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
            vm.urlOpened()
        }
    }

    when (val s = state.screen) {
        Screen.SignIn -> SignInScreen(state.busy, state.error, vm::requestLink, vm::joinInvite, vm::signInTelegram)
        is Screen.Verify -> CodeScreen(s.email, state.busy, state.error, { vm.verify(s.email, it) }, vm::backToEmail)
        is Screen.Waiting -> {
            BackHandler(onBack = vm::backToEmail)
            WaitingScreen(s.email, s.url, state.error, vm::reopenTelegram, vm::backToEmail)
        }
        is Screen.Home -> {
            val settings = { page = "settings" }
            val appearance = { page = "appearance" }
            when (page) {
                "settings" -> SettingsScreen(vm, { page = null }, { page = it }, { page = null; vm.signOut() })
                "apps" -> AppsScreen { vm.applyAppRules(); settings() }
                "accesses" -> AccessesScreen(vm, state.busy, state.error, settings)
                "appearance" -> AppearanceScreen(settings, { page = "accent" }, { page = "button" })
                "accent" -> AccentScreen(appearance)
                "button" -> ButtonShapeScreen(appearance)
                "language" -> LanguageScreen(settings)
                "report" -> ReportScreen(vm, settings)
                else -> HomeScreen(
                    config = s.config,
                    vpn = vpn,
                    pings = state.pings,
                    busy = state.busy,
                    message = state.error,
                    onDrop = {
                        if (vpn.phase == Phase.ON || vpn.phase == Phase.CONNECTING) vm.disconnect()
                        else VpnService.prepare(ctx)?.let { consent.launch(it) } ?: vm.connect()
                    },
                    onCountry = vm::selectCountry,
                    onTrial = vm::startTrial,
                    onRevoke = vm::revoke,
                    onSettings = settings,
                    background = photo,
                    onRenew = vm::openCabinet,
                    onSignOut = vm::signOut,
                    onPromo = vm::redeemPromo,
                    onTake = vm::take,
                )
            }
        }
    }

    // An invite link from outside: joined at once when signed out, after a confirm when signed in.
    invite?.let { link ->
        if (state.screen is Screen.Home) {
            AlertDialog(
                onDismissRequest = InviteLink::consume,
                title = { Text(stringResource(R.string.invite_title)) },
                text = { Text(stringResource(R.string.invite_note)) },
                confirmButton = {
                    TextButton(onClick = { InviteLink.consume(); page = null; vm.switchToInvite(link) }) {
                        Text(stringResource(R.string.invite_switch))
                    }
                },
                dismissButton = { TextButton(onClick = InviteLink::consume) { Text(stringResource(R.string.cancel)) } },
            )
        } else {
            LaunchedEffect(link) { InviteLink.consume(); vm.joinInvite(link) }
        }
    }
}
