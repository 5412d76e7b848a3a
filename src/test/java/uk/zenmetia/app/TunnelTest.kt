/*
 * VPN tunnel tests. ShadowTunBuilder replaces VpnService.Builder: it accepts addresses, routes and
 * DNS without effect, records allowed and disallowed packages in shared lists, and establishes a
 * pipe. In each flow the app's UI starts the service, the test waits for that start, deliver()
 * hands the intent to a SeaVpnService built by Robolectric, and the test watches VpnState's phase.
 * Tunnel.start and Tunnel.plan are also called directly for the failure and no-plan cases.
 */
package uk.zenmetia.app

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import uk.zenmetia.app.data.Prefs
import uk.zenmetia.app.vpn.Journal
import uk.zenmetia.app.vpn.Phase
import uk.zenmetia.app.vpn.SeaVpnService
import uk.zenmetia.app.vpn.Tunnel
import uk.zenmetia.app.vpn.VpnState

/** The test host's TUN: Robolectric has no VPN device, so establish() hands out a pipe. */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    /**
     * The real builder is returned from each call so that the app's call chain goes on.
     */
    @RealObject lateinit var real: VpnService.Builder
    @Implementation fun addAddress(address: String, prefix: Int) = real
    @Implementation fun addRoute(address: String, prefix: Int) = real
    @Implementation fun addDnsServer(address: String) = real
    @Implementation fun addAllowedApplication(pkg: String) = real.also { allowed += pkg }
    @Implementation fun addDisallowedApplication(pkg: String) = real.also { disallowed += pkg }
    /**
     * Returns the read end of a new pipe as the TUN descriptor.
     */
    @Implementation fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0]

    companion object {
        /**
         * These lists are shared across tests, so home() clears them first.
         */
        val allowed = mutableListOf<String>()
        val disallowed = mutableListOf<String>()
    }
}

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowTunBuilder::class])
class TunnelTest : AppTestBase() {
    /**
     * Kept between deliveries, so a stop or restart reaches the running service instance.
     */
    private var service: ServiceController<SeaVpnService>? = null

    /** Hands the intent the app started to the VPN service, as the system would. */
    private fun deliver(): Intent {
        // Unlike peek, this removes the intent, so the next wait sees only a later start.
        val intent = shadowOf(app).nextStartedService
        service = service?.withIntent(intent) ?: Robolectric.buildService(SeaVpnService::class.java, intent).create()
        // Flags 0 and start id 1.
        service!!.startCommand(0, 1)
        return intent
    }

    private fun startedService() = compose.waitUntil(15_000) {
        // Runs queued main-thread work so that the app's start of the service takes place.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(app).peekNextStartedService() != null
    }

    private fun waitPhase(phase: Phase) = compose.waitUntil(30_000) { VpnState.status.value.phase == phase }

    private fun home() {
        ShadowTunBuilder.allowed.clear()
        ShadowTunBuilder.disallowed.clear()
        // A null prepare result means consent is already given, so no consent screen appears.
        ShadowVpnService.setPrepareResult(null)
        signIn("tunnel@example.com").trial()
        launch()
        waitFor("Fastest: ", substring = true)
        settle()
    }

    @Test fun dropConnectsThroughTheCoreAndDisconnects() {
        home()
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        compose.onNodeWithContentDescription("Connect or disconnect").tap()
        // The system asks for the VPN consent first; the person allows it.
        val consent = started()!!
        // Answers the consent activity with RESULT_OK, which lets the app go on to start the
        // service.
        scenario!!.onActivity { shadowOf(it).receiveResult(consent, Activity.RESULT_OK, null) }
        startedService()
        deliver()
        waitPhase(Phase.ON)
        val on = VpnState.status.value
        // The connected node must be the one the config marks as assigned.
        assertEquals(vm().state.value.let { (it.screen as Screen.Home).config.getString("assigned") }, on.node)
        assertEquals("tcp", on.transport)
        assertTrue(on.since > 0)
        waitFor("PROTECTED")
        // The journal should hold the line for a passed connection check.
        assertTrue(Journal.read().any { it.contains("проверка связи: ок") })

        compose.onNodeWithContentDescription("Connect or disconnect").tap()
        startedService()
        // The second tap sends the service the STOP action.
        assertEquals(SeaVpnService.STOP, deliver().action)
        waitPhase(Phase.OFF)
        waitFor("OFF")
    }

    @Test fun changingTheLocationRestartsARunningTunnel() {
        home()
        compose.onNodeWithContentDescription("Connect or disconnect").tap()
        startedService()
        deliver()
        waitPhase(Phase.ON)
        compose.onNodeWithText("Germany").tap()
        startedService()
        val restart = deliver()
        // The restart intent carries the tunnel settings as JSON in IFACE, now with node de1.
        assertEquals("de1", JSONObject(restart.getStringExtra(SeaVpnService.IFACE)!!).getString("node"))
        compose.waitUntil(30_000) { VpnState.status.value.let { it.phase == Phase.ON && it.node == "de1" } }
    }

    @Test fun leavingAppsRestartsTheTunnelForTheChosenApps() {
        home()
        compose.onNodeWithContentDescription("Connect or disconnect").tap()
        startedService()
        deliver()
        waitPhase(Phase.ON)
        // In all-apps mode, only the app's own package is left out of the tunnel.
        assertEquals(listOf("uk.zenmetia.app"), ShadowTunBuilder.disallowed)
        Prefs.setVpnAll(false)
        Prefs.toggleVpnApp("org.example.browser")
        compose.onNodeWithContentDescription("Settings").tap()
        waitFor("Apps").tap()
        waitFor("Only the selected apps go through the VPN.")
        // Leaving the Apps page is what starts the restart, so the test waits for a new service
        // start after Back.
        compose.onNodeWithContentDescription("Back").tap()
        startedService()
        deliver()
        // Waits until the restarted tunnel lets through only the chosen app and is ON again.
        compose.waitUntil(30_000) { ShadowTunBuilder.allowed == listOf("org.example.browser") && VpnState.status.value.phase == Phase.ON }
    }

    @Test fun aCoreFailureEndsInErrorWithItsMessage() {
        // No earlier service exists, so deliver builds one. A single empty outbound makes the core
        // fail with its own message.
        Tunnel.start(app, JSONObject().put("outbounds", org.json.JSONArray().put(JSONObject())).toString(), JSONObject().put("node", "nl1"), false)
        deliver()
        waitPhase(Phase.ERROR)
        assertEquals("no http inbound", VpnState.status.value.error)
    }

    @Test fun noPlanWithoutAnAssignedNode() {
        // Each case lacks one part: no assigned node, an assigned node missing from nodes, or no
        // key. Each one gives no plan.
        assertNull(Tunnel.plan(JSONObject().put("assigned", JSONObject.NULL).put("key", "k")))
        val node = JSONObject().put("code", "nl1").put("host", "127.0.0.2")
        assertNull(Tunnel.plan(JSONObject().put("assigned", "de1").put("key", "k").put("nodes", org.json.JSONArray().put(node))))
        assertNull(Tunnel.plan(JSONObject().put("assigned", "nl1").put("nodes", org.json.JSONArray().put(node))))
    }
}
