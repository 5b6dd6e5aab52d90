// Stand-in for the DietaFinanceira backend, which can't be had here: an in-memory HTTP server on
// 127.0.0.1 that serves every call ApiClient makes (sign-in, transactions, device logs, reports).
package stubs

import com.bradatra.dietafinanceira.BuildConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import java.util.UUID

class BackendStub(private val serverClientId: String = BuildConfig.GOOGLE_SERVER_CLIENT_ID) {
    private class Tx(val id: Long, val source: String, val amount: Double, val merchant: String?, val at: Instant)
    private class Fail(val code: Int, message: String) : Exception(message)

    // Everything below is guarded by lock.
    private val lock = Any()
    private val sessions = HashMap<String, String>() // session token -> account sub
    private val txs = HashMap<String, MutableList<Tx>>() // account sub -> transactions
    private val received = ArrayList<JSONObject>()
    private var nextId = 1L
    private var server: HttpServer? = null

    /** Device logs received so far, in order (a read-only copy). */
    val logs: List<JSONObject> get() = synchronized(lock) { received.toList() }

    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val (code, body) = try {
            route(ex)
        } catch (e: Exception) {
            val code = when (e) {
                is Fail -> e.code
                is JSONException, is DateTimeException, is IllegalArgumentException -> 400
                else -> 500
            }
            code to JSONObject().put("error", e.message ?: "error")
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
        ex.close()
    }

    private fun route(ex: HttpExchange): Pair<Int, JSONObject> {
        val q = ex.requestURI.rawQuery.orEmpty().split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        return when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "POST /api/auth/google" -> 200 to JSONObject().put("token", signIn(body(ex).optString("idToken")))
            "POST /api/transactions" -> 201 to JSONObject().put("id", addTx(account(ex), body(ex)))
            "POST /api/devices/logs" -> {
                account(ex)
                val a = body(ex).getJSONArray("logs")
                val list = (0 until a.length()).map { a.getJSONObject(it) }
                synchronized(lock) { received += list }
                200 to JSONObject().put("received", list.size)
            }
            "GET /api/reports/daily" -> 200 to day(txsOf(account(ex)), date(q, "date"))
            "GET /api/reports/daily/detail" -> {
                val d = date(q, "date")
                200 to rows(txsOf(account(ex)).filter { localDate(it) == d }.sortedBy { it.at })
            }
            "GET /api/reports/weekly" -> {
                val all = txsOf(account(ex))
                val start = date(q, "startDate")
                val days = (0L until 7L).map { day(all, start.plusDays(it)) }
                200 to JSONObject().put("days", JSONArray(days)).put("total", cents(days.sumOf { it.getDouble("total") }))
            }
            "GET /api/reports/top-expenses" -> {
                val all = txsOf(account(ex))
                val from = date(q, "from")
                val to = date(q, "to")
                val limit = q["limit"]?.toInt() ?: 20
                200 to rows(all.filter { localDate(it) in from..to }.sortedByDescending { it.amount }.take(limit))
            }
            else -> throw Fail(404, "not found")
        }
    }

    private fun body(ex: HttpExchange) = JSONObject(ex.requestBody.readBytes().decodeToString())

    // The account sub of the session named by "Authorization: Bearer <token>".
    private fun account(ex: HttpExchange): String {
        val token = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)
        return synchronized(lock) { sessions[token] } ?: throw Fail(401, "not authenticated")
    }

    // The ID token is an unsigned JWT; only its payload (sub, aud) is checked.
    private fun signIn(idToken: String): String {
        val claims = runCatching { JSONObject(Base64.getUrlDecoder().decode(idToken.split('.')[1]).decodeToString()) }.getOrNull()
        val sub = claims?.optString("sub").orEmpty()
        if (sub.isEmpty() || claims?.optString("aud") != serverClientId) throw Fail(401, "invalid Google ID token")
        return UUID.randomUUID().toString().also { synchronized(lock) { sessions[it] = sub } }
    }

    private fun addTx(sub: String, b: JSONObject): Long {
        val source = b.optString("source")
        val amount = b.optDouble("amount") // NaN when missing
        val at = runCatching { Instant.parse(b.optString("transactionAt")) }.getOrNull()
        if (source.isBlank() || !(amount > 0) || at == null) throw Fail(400, "invalid transaction")
        val merchant = (b.opt("merchant") as? String)?.takeIf { it.isNotBlank() }
        synchronized(lock) {
            val id = nextId++
            txs.getOrPut(sub) { mutableListOf() } += Tx(id, source, amount, merchant, at)
            return id
        }
    }

    private fun txsOf(sub: String) = synchronized(lock) { txs[sub].orEmpty().toList() }

    private fun date(q: Map<String, String>, name: String): LocalDate =
        runCatching { LocalDate.parse(q[name]) }.getOrElse { throw Fail(400, "invalid $name") }

    // Days are counted in the server's local time zone.
    private fun localDate(t: Tx) = t.at.atZone(ZoneId.systemDefault()).toLocalDate()

    private fun cents(x: Double) = Math.round(x * 100) / 100.0

    private fun day(all: List<Tx>, d: LocalDate): JSONObject {
        val list = all.filter { localDate(it) == d }
        return JSONObject().put("date", d.toString()).put("total", cents(list.sumOf { it.amount })).put("count", list.size)
    }

    private fun rows(list: List<Tx>) = JSONObject().put("transactions", JSONArray(list.map {
        JSONObject().put("id", it.id).put("source", it.source).put("amount", it.amount)
            .put("merchant", it.merchant).put("transaction_at", it.at.toString())
    }))
}

fun main(args: Array<String>) {
    println(BackendStub().start(args.getOrNull(0)?.toInt() ?: 8080))
}
