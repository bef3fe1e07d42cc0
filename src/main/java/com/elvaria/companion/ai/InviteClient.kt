/*
 * Calls the invite server over OkHttp and turns its JSON replies into Activation, Trial and
 * Balance values. activate and trial build a JSON body and hand it to post, which returns the
 * parsed object with its HTTP status as a Reply; activation then reads the grant fields from it.
 * balance sends its own authorized GET. Each public call moves to Dispatchers.IO because execute
 * blocks. Every failure surfaces as InviteException: transport errors carry code network and
 * status 0, non-success statuses go through serverError, and unparseable or incomplete bodies get
 * http_ followed by the status.
 */
package com.elvaria.companion.ai

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Client for the invite server: code activation, trial grants and balance lookups. */
class InviteClient(
    private val http: OkHttpClient,
    /** The server address; the system property [URL_PROPERTY] points it elsewhere (a stand-in). */
    private val baseUrl: String = System.getProperty(URL_PROPERTY) ?: "https://api.invite-server.example/v1",
) {

    /**
     * The code goes through ScholiiServer.normalizeCode before it is sent. The reply must carry
     * every required Activation field, or an InviteException follows.
     */
    suspend fun activate(code: String, deviceId: String): Activation =
        withContext(Dispatchers.IO) {
            val reply = post(
                ACTIVATE_PATH,
                JSONObject().put("code", ScholiiServer.normalizeCode(code))
                    .put("deviceId", deviceId),
            )
            activation(reply)
        }

    /** Requests a trial grant for this device; `reissued` is read from the server's reply. */
    suspend fun trial(deviceId: String, deviceKey: String): Trial =
        withContext(Dispatchers.IO) {
            val reply = post(
                TRIAL_PATH,
                JSONObject().put("deviceId", deviceId).put("deviceKey", deviceKey),
            )
            // optBoolean yields false when reissued is absent, so a missing flag never fails the
            // call.
            Trial(activation(reply), reissued = reply.json.optBoolean("reissued"))
        }

    /** Current budget state for [token], read from GET /balance. */
    suspend fun balance(token: String): Balance = withContext(Dispatchers.IO) {
        // Trimming keeps a base that ends in a slash from producing a double slash before the
        // path.
        val base = baseUrl.trimEnd('/')
        val request = Request.Builder()
            .url("$base$BALANCE_PATH")
            .get()
            .header("Authorization", "Bearer $token")
            .build()

        val response = try {
            http.newCall(request).execute()
        } catch (e: IOException) {
            throw InviteException(NETWORK_MESSAGE, "network", 0)
        }

        response.use {
            // The body is read before the status check so that serverError can parse details from
            // failed replies too.
            val text = it.body?.string().orEmpty()
            if (!it.isSuccessful) {
                throw serverError(it.code, text)
            }
            try {
                val json = JSONObject(text)
                // getDouble and getString throw when a field is missing or has the wrong type.
                // Only planTitle is optional, and it becomes an empty string when absent.
                val budgetRub = json.getDouble("budgetRub")
                val spentRub = json.getDouble("spentRub")
                val remainingRub = json.getDouble("remainingRub")
                val expiresAt = json.getString("expiresAt")
                val status = json.getString("status")
                val planTitle = json.optString("planTitle")

                Balance(
                    budgetRub = budgetRub,
                    spentRub = spentRub,
                    remainingRub = remainingRub,
                    expiresAt = expiresAt,
                    status = status,
                    planTitle = planTitle,
                )
            } catch (e: Exception) {
                // A successful status with a bad body still fails. For example, a 200 with
                // non-JSON text gives code http_200 and the generic server message.
                throw InviteException(serverErrorText(it.code), "http_${it.code}", it.code)
            }
        }
    }

    // server error body is typically {"error":{"code":"...","message":"..."}}
    private fun serverError(httpCode: Int, body: String): InviteException {
        // runCatching absorbs bodies that are not JSON. A missing or non-object error field also
        // leaves null here.
        val error = runCatching { JSONObject(body).optJSONObject("error") }.getOrNull()
        // Without a non-blank message, the error object is ignored entirely. For example, a 502
        // with an HTML body yields the generic text, code http_502 and httpCode 502.
        val msg = error?.optString("message")?.takeIf { it.isNotBlank() }
            ?: return InviteException(serverErrorText(httpCode), "http_$httpCode", httpCode)
        // A usable message with a blank or missing code keeps the message but falls back to http_
        // plus the status.
        val code = error.optString("code").takeIf { it.isNotBlank() } ?: "http_$httpCode"
        return InviteException(msg, code, httpCode)
    }

    private fun serverErrorText(httpCode: Int) = "Сервер «Схолий» вернул ошибку (HTTP $httpCode)"

    /** POSTs [body], returning the parsed JSON object with the HTTP status. */
    private fun post(path: String, body: JSONObject): Reply {
        val base = baseUrl.trimEnd('/')
        val request = Request.Builder()
            .url("$base$path")
            .post(body.toString().toRequestBody(JSON))
            .build()
        val response = try {
            http.newCall(request).execute()
        } catch (e: IOException) {
            throw InviteException(NETWORK_MESSAGE, "network", 0)
        }
        // use closes the response even when parsing throws.
        return response.use {
            val text = it.body?.string().orEmpty()
            if (!it.isSuccessful) throw serverError(it.code, text)
            val json = try {
                JSONObject(text)
            } catch (e: Exception) {
                throw InviteException(serverErrorText(it.code), "http_${it.code}", it.code)
            }
            Reply(json, it.code)
        }
    }

    private fun activation(reply: Reply): Activation {
        return try {
            Activation(
                token = reply.json.getString("token"),
                expiresAt = reply.json.getString("expiresAt"),
                budgetRub = reply.json.getDouble("budgetRub"),
                remainingRub = reply.json.getDouble("remainingRub"),
                planTitle = reply.json.optString("planTitle"),
            )
        } catch (e: Exception) {
            // A missing token, expiresAt or number is reported like an unparseable body, with the
            // status of the otherwise successful reply.
            throw InviteException(serverErrorText(reply.httpCode), "http_${reply.httpCode}", reply.httpCode)
        }
    }

    /**
     * Keeps the status next to the JSON so that later parse failures can still report it.
     */
    private class Reply(val json: JSONObject, val httpCode: Int)

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        private const val ACTIVATE_PATH = "/activate"
        private const val TRIAL_PATH = "/trial"
        private const val BALANCE_PATH = "/balance"
        private const val NETWORK_MESSAGE =
            "Нет связи с сервером «Схолий». Проверьте интернет и попробуйте ещё раз."

        /** [InviteException.code] for a trial that was already used. */
        const val TRIAL_USED = "trial_used"

        /**
         * The default baseUrl reads this property at construction, when no address is passed.
         */
        const val URL_PROPERTY = "scholii.invite.url"
    }
}
