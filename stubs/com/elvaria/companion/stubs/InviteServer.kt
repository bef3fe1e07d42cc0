// Stand-in for the invite/trial server (a licence server): a local JDK HTTP server that refuses
// every activation, trial and balance request, in the server's {"error":{"code","message"}} shape.
package com.elvaria.companion.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import org.json.JSONObject

class InviteServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** Devices that asked for a trial before: they get `trial_used`. */
    private val trialDevices = Collections.synchronizedSet(HashSet<String>())

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/v1"

    init {
        server.createContext("/v1/activate") { ex ->
            val code = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)).optString("code")
            if (!CODE.matches(code)) refuse(ex, 400, "bad_code", "Неверный формат кода приглашения")
            else refuse(ex, 404, "invalid_code", "Код приглашения $code не найден")
        }
        server.createContext("/v1/trial") { ex ->
            val device = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)).optString("deviceKey")
            if (!trialDevices.add(device)) refuse(ex, 409, "trial_used", "Пробный доступ на этом устройстве уже использован")
            else refuse(ex, 403, "trial_closed", "Пробный доступ сейчас не выдаётся")
        }
        server.createContext("/v1/balance") { ex -> refuse(ex, 401, "revoked", "Доступ по этому коду отозван") }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun refuse(ex: HttpExchange, status: Int, code: String, message: String) {
        val bytes = JSONObject().put("error", JSONObject().put("code", code).put("message", message)).toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        private val CODE = Regex("SCH-[A-Z0-9]{4}-[A-Z0-9]{4}")
    }
}
