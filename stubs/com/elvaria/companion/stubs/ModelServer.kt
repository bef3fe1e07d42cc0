// Stand-in for an OpenAI-compatible model API (a remote service): a small local JDK HTTP server
// for GET /models and POST /chat/completions whose replies are computed from each request.
package com.elvaria.companion.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs a loopback JDK HTTP server on a free port that lists the given model ids and answers each
 * chat request with text built by fixed rules from the messages sent, while recording every chat
 * request body in arrival order.
 */
class ModelServer(private val models: List<String> = listOf("stub-answer", "stub-study", "stub-large")) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Bodies of the chat requests received, oldest first. */
    val requests: MutableList<JSONObject> = Collections.synchronizedList(ArrayList())

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/v1"

    init {
        server.createContext("/v1/models") { ex -> reply(ex, 200, JSONObject().put("data", JSONArray(models.map { JSONObject().put("id", it) }))) }
        server.createContext("/v1/chat/completions") { ex ->
            val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            // Neither the Authorization header nor the requested model is checked here, whereas
            // the OpenAI API rejects a request that lacks a valid key or names an unknown model.
            requests.add(body)
            val messages = body.getJSONArray("messages").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            val system = messages.firstOrNull { it.getString("role") == "system" }?.getString("content").orEmpty()
            val user = messages.last { it.getString("role") == "user" }.getString("content")
            val text = if (system.startsWith(STUDY_SYSTEM_START)) studyNotes(user.removePrefix("Фрагмент:\n")) else answer(messages, user)
            val out = JSONObject().put("choices", JSONArray().put(JSONObject().put("message",
                JSONObject().put("role", "assistant").put("content", text))))
            if (body.optJSONObject("usage")?.optBoolean("include") == true) {
                out.put("usage", JSONObject().put("cost", messages.sumOf { it.getString("content").length } / 1_000_000.0))
            }
            reply(ex, 200, out)
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun reply(ex: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** Study notes in the SUMMARY/ENTITIES format: the fragment's first sentences and its names. */
    private fun studyNotes(fragment: String): String {
        val sentences = sentences(fragment)
        val names = NAME.findAll(fragment).map { it.value }.distinct().take(8).toList()
        return buildString {
            appendLine("SUMMARY:")
            appendLine(sentences.take(3).joinToString(" "))
            appendLine("ENTITIES:")
            names.forEach { name ->
                appendLine("- $name | персонаж | ${sentences.firstOrNull { name in it } ?: name}")
            }
        }
    }

    /** An answer drawn from the material sent: its sentences that share a word with the question. */
    private fun answer(messages: List<JSONObject>, user: String): String {
        val question = QUESTION.find(user)?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() } ?: user
        val stems = WORD.findAll(question).map { it.value.lowercase().take(5) }.filter { it.length >= 3 }.toSet()
        val material = messages.filter { it.getString("role") == "user" }.flatMap { sentences(it.getString("content")) }
        val hits = material.filter { s -> WORD.findAll(s).any { it.value.lowercase().take(5) in stems } && !s.contains("Выделено:") }
            .distinct().take(4)
        return if (hits.isEmpty()) "В прочитанном об этом пока ничего не сказано." else hits.joinToString(" ")
    }

    private fun sentences(text: String): List<String> =
        text.split(Regex("(?<=[.!?…])\\s+|\\n+")).map { it.trim().trimStart('—', '-', ' ') }.filter { it.length > 3 }

    companion object {
        private const val STUDY_SYSTEM_START = "Ты составляешь заметки к фрагменту"
        private val NAME = Regex("(?<=[\\p{Ll},;:]\\s)\\p{Lu}\\p{Ll}{2,}")
        private val WORD = Regex("\\p{L}+")
        private val QUESTION = Regex("Выделено: «(.*?)»|Вопрос: (.*)")
    }
}
