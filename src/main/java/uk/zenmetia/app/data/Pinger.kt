package uk.zenmetia.app.data

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Measures latency to a server endpoint by timing a TCP handshake on port 443. We take the median
 * of a few samples so one lucky/unlucky packet doesn't skew the ranking. Runs all hosts in parallel
 * and leaves hosts that are unreachable out of the result.
 */
object Pinger {

    suspend fun measure(hosts: Map<String, String>): Map<String, Long> = coroutineScope {
        hosts.map { (code, host) -> async(Dispatchers.IO) { code to median(host) } }
            .awaitAll()
            .mapNotNull { (code, ms) -> ms?.let { code to it } }
            .toMap()
    }

    /**
     * Returns null when the host can't be resolved or all three connects fail, so measure leaves
     * it out.
     */
    private fun median(host: String): Long? {
        val address = runCatching { InetAddress.getByName(host) }.getOrNull() ?: return null
        val samples = (1..3).mapNotNull {
            runCatching {
                Socket().use { socket ->
                    val t0 = System.nanoTime()
                    // Each attempt times out after 2.5 s, and a failed attempt only loses that
                    // sample.
                    socket.connect(InetSocketAddress(address, 443), 2_500)
                    (System.nanoTime() - t0) / 1_000_000
                }
            }.getOrNull()
        }
        // Takes the middle of up to three sorted samples; with two samples, it[1] picks the slower
        // one.
        return samples.sorted().let { if (it.isEmpty()) null else it[it.size / 2] }
    }
}
