package com.bradatra.dietafinanceira.network

import android.content.Context
import com.bradatra.dietafinanceira.BuildConfig
import com.bradatra.dietafinanceira.ParsedTransaction
import com.bradatra.dietafinanceira.auth.SessionStore
import com.bradatra.dietafinanceira.data.DeviceLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * All calls share one OkHttp client, and every call except sign-in needs a session token.
 */
object ApiClient {

    private val client = OkHttpClient()
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    // Datas ISO 8601 em UTC com sufixo Z. SimpleDateFormat isn't thread-safe, so each use gets its own.
    private val isoUtc get() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }

    // Datas puras (YYYY-MM-DD), sem fuso: "um dia" no fuso do aparelho.
    private val dateOnly get() = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .apply { timeZone = TimeZone.getDefault() }

    // The system property points runs and tests at another backend, e.g. the stand-in on 127.0.0.1.
    private fun baseUrl(): String = System.getProperty("api.base.url") ?: BuildConfig.API_BASE_URL

    // Executa uma requisição HTTP em uma thread de I/O e devolve o JSON da
    // resposta, ou lança ApiException para status != 2xx.
    private suspend fun execute(request: Request): JSONObject = withContext(Dispatchers.IO) {
        // Waits for the OkHttp callback. A network failure comes back as the IOException from
        // OkHttp, and a non-2xx status comes back as ApiException.
        suspendCoroutine { cont ->
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response on every path, including the early error return.
                    response.use {
                        // A body cut off while it's read fails the call instead of leaving it waiting.
                        val text = try { it.body?.string().orEmpty() } catch (e: IOException) { return cont.resumeWithException(e) }
                        if (!it.isSuccessful) {
                            // The server's "error" field is the message. If the body isn't JSON or
                            // the field is missing or empty, the message falls back to "HTTP
                            // <code>", e.g. "HTTP 500".
                            val error = runCatching { JSONObject(text).optString("error") }.getOrNull()
                                ?.takeIf { message -> message.isNotEmpty() }
                                ?: "HTTP ${it.code}"
                            return cont.resumeWithException(ApiException(it.code, error))
                        }
                        // A 2xx with an empty or whitespace body gives an empty object instead of
                        // a parse error; any other body that isn't a JSON object fails the call.
                        cont.resumeWith(runCatching { if (text.isBlank()) JSONObject() else JSONObject(text) })
                    }
                }
            })
        }
    }

    // Requisição autenticada com o token da sessão.
    // Sem token, falha com 401.
    private fun authorizedRequest(context: Context, url: String): Request.Builder {
        // The missing token fails as a 401 before any request is sent, so callers handle it like a
        // server 401.
        val token = SessionStore.token(context)
            ?: throw ApiException(401, "User not authenticated")

        return Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
    }

    // POST /api/auth/google — envia o ID token do Google e devolve a resposta da API.
    suspend fun signInWithGoogle(idToken: String): JSONObject {
        val body = JSONObject().put("idToken", idToken)

        val request = Request.Builder()
            .url("${baseUrl()}/api/auth/google")
            .post(body.toString().toRequestBody(jsonMedia))
            .build()

        return execute(request)
    }

    // POST /api/devices/logs — envia em lote os logs do app gravados no aparelho.
    suspend fun postDeviceLogs(context: Context, logs: List<DeviceLog>) {
        // An empty list still posts {"logs":[]}.
        val body = JSONObject().put("logs", JSONArray().apply {
            logs.forEach { log ->
                put(JSONObject().apply {
                    put("level", log.level)
                    put("tag", log.tag)
                    put("message", log.message)
                    // Converted to UTC here, whatever the device time zone.
                    put("createdAt", isoUtc.format(Date(log.createdAtEpochMillis)))
                })
            }
        })

        val request = authorizedRequest(context, "${baseUrl()}/api/devices/logs")
            .post(body.toString().toRequestBody(jsonMedia))
            .build()

        execute(request)
    }

    // POST /api/transactions — envia a transação capturada pela notificação.
    suspend fun postTransaction(context: Context, transaction: ParsedTransaction) {
        // org.json drops a key whose value is null, so null fields are left out of the body.
        val body = JSONObject().apply {
            put("source", transaction.source)
            put("amount", transaction.amount)
            put("merchant", transaction.merchant)
            put("cardLastDigits", transaction.cardLastDigits)
            put("transactionAt", isoUtc.format(Date(transaction.transactionAtEpochMillis)))
            put("rawNotification", transaction.rawNotification)
        }

        val request = authorizedRequest(context, "${baseUrl()}/api/transactions")
            .post(body.toString().toRequestBody(jsonMedia))
            .build()

        execute(request)
    }

    // GET /api/reports/daily — total gasto no dia.
    suspend fun dailyTotal(context: Context, date: Date): JSONObject {
        // The date is formatted in the device time zone, so an instant late at night in a zone
        // west of UTC keeps the local day.
        val request = authorizedRequest(
            context,
            "${baseUrl()}/api/reports/daily?date=${dateOnly.format(date)}",
        ).build()

        return execute(request)
    }

    // GET /api/reports/daily/detail — todas as transações de um dia.
    suspend fun dailyDetail(context: Context, date: Date): JSONArray {
        val request = authorizedRequest(
            context,
            "${baseUrl()}/api/reports/daily/detail?date=${dateOnly.format(date)}",
        ).build()

        // A missing or non-array "transactions" gives an empty array.
        return execute(request).optJSONArray("transactions") ?: JSONArray()
    }

    // GET /api/reports/weekly — totais da semana a partir de startDate.
    suspend fun weeklyTotals(context: Context, startDate: Date): JSONObject {
        val request = authorizedRequest(
            context,
            "${baseUrl()}/api/reports/weekly?startDate=${dateOnly.format(startDate)}",
        ).build()

        return execute(request)
    }

    // GET /api/reports/top-expenses — maiores gastos no período.
    suspend fun topExpenses(context: Context, from: Date, to: Date, limit: Int = 20): JSONArray {
        val request = authorizedRequest(
            context,
            "${baseUrl()}/api/reports/top-expenses?from=${dateOnly.format(from)}&to=${dateOnly.format(to)}&limit=$limit",
        ).build()

        return execute(request).optJSONArray("transactions") ?: JSONArray()
    }
}
