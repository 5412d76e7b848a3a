/*
 * STAND-IN for the app's server, which can't be had here: a small in-memory HTTP server that
 * computes every answer from the requests it got (sign-in by code, link and Telegram, accounts and
 * subscriptions, nodes and their assignment, slots, accesses and invites, promo codes, trial,
 * cabinet link, reports). Its "mails" go to an outbox that a test or a person reads. It grants
 * nothing paid by itself: a promo code exists only when a caller adds it. Its nodes listen on
 * loopback addresses, port 443, and answer as the internet would (generate_204).
 */
package uk.zenmetia.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.BindException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every request goes through handle, which runs route while holding the instance's lock, so
 * requests are served one at a time; an ApiError becomes its own status and any other exception a
 * 400, both with an error field. GET requests go to page, which marks a pending link as followed
 * so that a later check returns a token. POST calls for code, link, Telegram and invite sign-in
 * need no session, and every other call needs a bearer token found in sessions. For an active
 * subscription, config binds the caller to a free, uninvited slot when it holds none, and picks a
 * node from the pings it has recorded for that install.
 */
class SeaServer private constructor() {
    class Node(val code: String, val host: String, val country: String)
    class Device(val id: Long, val install: String, val model: String) { var seen = System.currentTimeMillis() }
    class Slot(val id: String, val number: Int) { var label: String? = null; var device: Device? = null; var invite: String? = null }
    class Account(val email: String?) {
        val key = token(16)
        var kind: String? = null
        var until = 0L
        var trialUsed = false
        var location = "auto"
        val slots = mutableListOf<Slot>()
    }
    class Session(val account: Account, val install: String)
    class Pending(val email: String?, val created: Long = System.currentTimeMillis()) { var followed = false }
    class ApiError(val status: Int, message: String) : Exception(message)

    companion object {
        private const val DAY = 86_400_000L
        /** How long a sign-in link or Telegram sign-in waits to be followed. */
        const val PENDING_MS = 15 * 60_000L
        private val random = SecureRandom()
        fun token(n: Int) = (1..n).map { "abcdefghijkmnpqrstuvwxyz23456789"[random.nextInt(32)] }.joinToString("")

        val instance: SeaServer by lazy { SeaServer() }
    }

    val nodes = listOf(Node("nl1", "127.0.0.2", "NL"), Node("de1", "127.0.0.3", "DE"), Node("us1", "127.0.0.4", "US"))
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base = "http://127.0.0.1:${http.address.port}"

    private val accounts = mutableListOf<Account>()
    private val sessions = mutableMapOf<String, Session>()
    private val codes = mutableMapOf<String, String>()
    private val pending = mutableMapOf<String, Pending>()
    private val pings = mutableMapOf<String, Map<String, Long>>()
    private val promos = mutableMapOf<String, Int>()
    private var nextDevice = 1L
    /** Mails sent, newest last: "to: text". */
    val outbox = mutableListOf<String>()
    val reports = mutableListOf<JSONObject>()
    /** Countries with no room left. */
    val full = mutableSetOf<String>()

    init {
        http.executor = Executors.newCachedThreadPool()
        http.createContext("/") { ex -> handle(ex) }
        http.start()
        for (n in nodes) {
            // Another sandbox of this JVM may serve the node already; it answers the same.
            try {
                HttpServer.create(InetSocketAddress(n.host, 443), 0).apply {
                    createContext("/") { ex ->
                        val status = if (ex.requestURI.path == "/generate_204") 204 else 404
                        ex.sendResponseHeaders(status, -1); ex.close()
                    }
                    executor = Executors.newCachedThreadPool()
                    start()
                }
            } catch (_: BindException) {
            }
        }
    }

    // ---- what a test or a person does outside the app ----

    @Synchronized fun reset() {
        accounts.clear(); sessions.clear(); codes.clear(); pending.clear(); pings.clear(); promos.clear()
        outbox.clear(); reports.clear(); full.clear()
    }

    /** Every sign-in still waiting for its link to be followed answers "gone" from now on. */
    @Synchronized fun expireSignIns() = pending.clear()

    /** Ends (or extends) the subscription of [email] at [until] (ms). */
    @Synchronized fun setUntil(email: String, until: Long) { account(email).until = until }

    @Synchronized fun addPromo(code: String, days: Int) { promos[code] = days }

    @Synchronized fun account(email: String) = accounts.firstOrNull { it.email == email } ?: Account(email).also { accounts += it }

    /** The last link or code mailed to [email]. */
    @Synchronized fun lastMail(email: String) = outbox.lastOrNull { it.startsWith("$email: ") }?.substringAfter(": ")

    /** Opens a URL the way a browser would. */
    fun follow(url: String): Int = (URL(url).openConnection() as HttpURLConnection).run { responseCode.also { disconnect() } }

    // ---- the API ----

    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            200 to synchronized(this) { route(ex) }
        } catch (e: ApiError) {
            e.status to JSONObject().put("error", e.message)
        } catch (e: Exception) {
            400 to JSONObject().put("error", e.message ?: "bad request")
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): JSONObject {
        val path = ex.requestURI.path.trim('/')
        if (ex.requestMethod == "GET") return page(path)
        val text = ex.requestBody.bufferedReader().readText()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val install = ex.requestHeaders.getFirst("X-Install-Id") ?: throw ApiError(400, "No install id")
        val model = ex.requestHeaders.getFirst("X-Device-Model") ?: "?"
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        when (path) {
            "auth/code" -> {
                val email = email(body)
                codes[email] = (100_000 + random.nextInt(900_000)).toString()
                outbox += "$email: ${codes[email]}"
                return JSONObject()
            }
            "auth/verify" -> {
                val email = email(body)
                if (codes[email] == null || codes[email] != body.optString("code")) throw ApiError(400, "Wrong code")
                codes.remove(email)
                return JSONObject().put("token", open(account(email), install))
            }
            "auth/link" -> {
                val email = email(body)
                val id = token(20)
                pending[id] = Pending(email)
                outbox += "$email: $base/l/$id"
                return JSONObject().put("id", id)
            }
            "auth/tg" -> {
                val id = token(20)
                pending[id] = Pending(null)
                return JSONObject().put("id", id).put("url", "$base/tg/$id")
            }
            "auth/link/check", "auth/tg/check" -> {
                val id = body.optString("id")
                val p = pending[id]
                if (p == null || System.currentTimeMillis() - p.created > PENDING_MS) {
                    pending.remove(id)
                    return JSONObject().put("state", "gone")
                }
                if (!p.followed) return JSONObject().put("state", "wait")
                pending.remove(id)
                val account = p.email?.let { account(it) } ?: Account(null).also { accounts += it }
                return JSONObject().put("state", "ok").put("token", open(account, install))
            }
            "invite/join" -> {
                val code = body.optString("link").trim().trimEnd('/').substringAfterLast('/')
                val (account, slot) = accounts.flatMap { a -> a.slots.map { a to it } }.firstOrNull { it.second.invite == code }
                    ?: throw ApiError(404, "This invite is not valid any more")
                slot.invite = null
                bind(account, slot, install, model)
                return JSONObject().put("token", open(account, install))
            }
        }
        val session = sessions[token] ?: throw ApiError(401, "Please sign in again")
        val account = session.account
        return when (path) {
            "logout" -> { sessions.remove(token); JSONObject() }
            "config" -> config(session, model, body)
            "location" -> {
                val country = body.getString("country")
                if (country != "auto" && nodes.none { it.country == country }) throw ApiError(400, "Unknown location")
                account.location = country
                config(session, model, body)
            }
            "trial" -> {
                if (account.trialUsed || account.kind != null) throw ApiError(409, "The trial was already used")
                account.trialUsed = true
                extend(account, "trial", 3)
                config(session, model, body)
            }
            "promo" -> {
                val days = promos.remove(body.optString("code")) ?: throw ApiError(404, "Unknown promo code")
                extend(account, "paid", days)
                config(session, model, body).put("message", "Promo code applied: $days days added")
            }
            "slots/take" -> {
                bind(account, slot(account, body), install, model)
                config(session, model, body)
            }
            "devices/revoke" -> {
                val id = body.getLong("id")
                val slot = account.slots.firstOrNull { it.device?.id == id } ?: throw ApiError(404, "No such device")
                drop(account, slot)
                config(session, model, body)
            }
            "accesses" -> accesses(session)
            "accesses/label" -> {
                slot(account, body).label = body.optString("label").trim().take(40).ifBlank { null }
                accesses(session)
            }
            "accesses/share" -> {
                val slot = slot(account, body)
                if (slot.device != null) throw ApiError(409, "This access is in use")
                slot.invite = slot.invite ?: token(12)
                JSONObject().put("slot", slot.id).put("url", "$base/i/${slot.invite}").put("label", slot.label ?: JSONObject.NULL)
            }
            "accesses/cancel" -> { slot(account, body).invite = null; accesses(session) }
            "accesses/unbind" -> { drop(account, slot(account, body)); accesses(session) }
            "cabinet" -> JSONObject().put("url", "$base/cabinet?t=${token(24)}")
            "report" -> {
                reports += JSONObject().put("message", body.optString("message")).put("text", body.optString("text"))
                JSONObject().put("ok", true)
            }
            else -> throw ApiError(404, "Unknown call")
        }
    }

    private fun page(path: String): JSONObject {
        val id = path.substringAfter('/')
        if (path.startsWith("l/") || path.startsWith("tg/")) {
            val p = pending[id] ?: throw ApiError(404, "This link is not valid any more")
            p.followed = true
            return JSONObject().put("message", "Signed in: go back to the app")
        }
        return JSONObject().put("message", "ok")
    }

    private fun email(body: JSONObject) = body.optString("email").trim().lowercase()
        .takeIf { Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(it) } ?: throw ApiError(400, "Please check the email")

    private fun open(account: Account, install: String) = token(32).also { sessions[it] = Session(account, install) }

    private fun extend(account: Account, kind: String, days: Int) {
        account.until = maxOf(account.until, System.currentTimeMillis()) + days * DAY
        account.kind = if (account.kind == "paid") "paid" else kind
        val count = if (account.kind == "paid") 3 else 1
        while (account.slots.size < count) account.slots += Slot(token(8), account.slots.size + 1)
    }

    private fun slot(account: Account, body: JSONObject) =
        account.slots.firstOrNull { it.id == body.optString("slot") } ?: throw ApiError(404, "No such access")

    /** Binds the install to the slot, freeing the slot's device and any other slot of the install. */
    private fun bind(account: Account, slot: Slot, install: String, model: String) {
        account.slots.filter { it.device?.install == install }.forEach { it.device = null }
        slot.device?.let { drop(account, slot) }
        slot.device = Device(nextDevice++, install, model)
    }

    /** Frees the slot; the device it held is signed out of the account. */
    private fun drop(account: Account, slot: Slot) {
        val install = slot.device?.install ?: return
        slot.device = null
        sessions.entries.removeAll { it.value.account == account && it.value.install == install }
    }

    private fun config(session: Session, model: String, body: JSONObject): JSONObject {
        val account = session.account
        val now = System.currentTimeMillis()
        val cfg = JSONObject().put("location", account.location).put("assigned", JSONObject.NULL).put("mux", false)
        body.optJSONObject("pings")?.let { p -> if (p.length() > 0) pings[session.install] = p.keys().asSequence().associateWith { p.getLong(it) } }
        if (account.kind == null) return cfg.put("subscription", JSONObject.NULL).put("trial_available", !account.trialUsed)
        val active = account.until > now
        cfg.put("subscription", JSONObject().put("kind", account.kind).put("is_active", active)
            .put("until", Instant.ofEpochMilli(account.until).atOffset(ZoneOffset.UTC).toLocalDate().toString())
            .put("days_left", if (active) (account.until - now + DAY - 1) / DAY else 0))
        if (!active) return cfg
        val mine = account.slots.firstOrNull { it.device?.install == session.install }
            ?: account.slots.firstOrNull { it.device == null && it.invite == null }?.also { bind(account, it, session.install, model) }
        if (mine == null) {
            cfg.put("needs_slot", true)
            val list = JSONArray()
            if (account.slots.size > 1) {
                account.slots.forEach { list.put(access(it, session)) }
                return cfg.put("accesses", list)
            }
            account.slots.mapNotNull { it.device }.forEach { list.put(JSONObject().put("id", it.id).put("model", it.model).put("this", false)) }
            return cfg.put("devices", list)
        }
        mine.device!!.seen = now
        val measured = pings[session.install].orEmpty()
        cfg.put("key", account.key)
        cfg.put("nodes", JSONArray(nodes.map {
            JSONObject().put("code", it.code).put("host", it.host).put("port", 443).put("country", it.country).put("transport", "tcp")
        }))
        cfg.put("countries", JSONArray(nodes.map { it.country }.distinct().map { c ->
            JSONObject().put("country", c).put("state", if (c in full) "full" else "ok")
                .put("ping", nodes.filter { it.country == c }.mapNotNull { measured[it.code] }.minOrNull() ?: JSONObject.NULL)
        }))
        val open = nodes.filter { it.country !in full }
        val best = open.filter { it.code in measured }.minByOrNull { measured.getValue(it.code) }
        when {
            account.location == "auto" && best == null -> cfg.put("assign_reason", "need_pings")
            account.location == "auto" -> cfg.put("assigned", best!!.code).put("assign_reason", "ping")
            account.location in full -> cfg.put("assign_reason", "full").put("suggest", (best ?: open.firstOrNull())?.country ?: JSONObject.NULL)
            else -> cfg.put("assigned", open.filter { it.country == account.location }
                .minByOrNull { measured[it.code] ?: Long.MAX_VALUE }!!.code).put("assign_reason", "chosen")
        }
        return cfg
    }

    private fun access(slot: Slot, session: Session): JSONObject {
        val d = slot.device
        val usage = when {
            d == null -> "free"
            System.currentTimeMillis() - d.seen < 5 * 60_000L -> "online"
            else -> "used"
        }
        val a = JSONObject().put("slot", slot.id).put("number", slot.number).put("label", slot.label ?: JSONObject.NULL)
            .put("usage", usage).put("invited", slot.invite != null)
        if (d != null) {
            a.put("device", JSONObject().put("id", d.id).put("model", d.model).put("this", d.install == session.install))
            a.put("devices", JSONArray().put(d.model))
        }
        return a
    }

    private fun accesses(session: Session) =
        JSONObject().put("accesses", JSONArray(session.account.slots.map { access(it, session) }))
}
