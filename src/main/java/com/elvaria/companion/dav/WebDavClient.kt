/*
 * Implements a WebDAV client that lists a remote directory with PROPFIND and downloads or uploads
 * single files, all relative to the configured base URL and sent with Basic credentials. Each
 * public method moves to the IO dispatcher, builds an authenticated request for url(), and sends
 * it through call(), which retries once after a pause on 502/503/504. Failed codes are mapped by
 * httpError to DavException or DavNotFoundException. For listing, the XML reply is parsed into a
 * namespace-aware DOM, and each DAV: response's href is decoded, made relative to the base path
 * and read for its properties.
 */
package com.elvaria.companion.dav

import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.w3c.dom.Document
import org.w3c.dom.Element
import kotlin.text.Charsets

/**
 * WebDAV-клиент на OkHttp (Basic Auth) + парсинг PROPFIND ответа через DOM.
 *
 * Защищён от transient-сбоев в самом WebDAV-процессе:
 *   - на 502/503/504 делает один безусловный retry с паузой 1 сек;
 *   - на 404 даёт [DavNotFoundException];
 *   - таймауты/сбросы — generic [DavException].
 */
class WebDavClient(
    private val http: OkHttpClient,
    private val cfg: DavConfig,
) : DavApi {

    override suspend fun list(relDir: String): List<DavEntry> = withContext(Dispatchers.IO) {
        val doc = parseXml(execute(propfind(relDir), relDir))
        val basePath = basePath()
        val responses = doc.documentElement.children("response")
        responses.mapNotNull { r ->
            val href = hrefOf(r) ?: return@mapNotNull null
            // With Depth 1 the server also reports the requested directory itself, so it is
            // dropped here. Example: base path "/dav/", relDir "docs", href "/dav/docs/" gives
            // "docs" and is skipped, while "/dav/docs/a.txt" gives path "docs/a.txt" and name
            // "a.txt".
            val rel = relativeTo(href, basePath).trim('/')
            if (rel.isEmpty() || rel == relDir.trim('/')) return@mapNotNull null
            DavEntry(
                path = rel,
                name = rel.substringAfterLast('/'),
                isDir = isDir(r),
                lastModifiedMs = modified(r),
                size = size(r),
            )
        }
    }

    override suspend fun get(relPath: String): ByteArray = withContext(Dispatchers.IO) {
        call(auth(Request.Builder().url(url(relPath)).get()).build()).use { r ->
            when {
                // A success with no body is reported as a DavException whose message is just the
                // path.
                r.isSuccessful -> r.body?.bytes() ?: throw DavException(relPath)
                else -> throw httpError(r.code, relPath)
            }
        }
    }

    override suspend fun put(relPath: String, bytes: ByteArray): Unit = withContext(Dispatchers.IO) {
        val req = auth(Request.Builder().url(url(relPath))
            .put(bytes.toRequestBody(OCTET))).build()
        // Only 200, 201 and 204 count as success, so any other 2xx code also goes through
        // httpError.
        call(req).use { r ->
            if (r.code != 200 && r.code != 201 && r.code != 204) throw httpError(r.code, relPath)
        }
    }

    /** Собирает PROPFIND-запрос (Depth: 1). */
    private fun propfind(relDir: String): Request =
        auth(
            Request.Builder().url(url(relDir))
                .method("PROPFIND", PROPFIND_BODY.toRequestBody(XML))
                .header("Depth", "1"),
        ).build()

    private fun execute(req: Request, relPath: String): String =
        call(req).use { r ->
            if (!r.isSuccessful) throw httpError(r.code, relPath)
            // A missing body becomes an empty string, which parseXml then rejects with a
            // DavException.
            r.body?.string().orEmpty()
        }

    /**
     * Внутренний хелпер с одним авто-retry на 502/503/504.
     */
    private fun call(req: Request): Response {
        var first: Response = try {
            http.newCall(req).execute()
        } catch (e: IOException) {
            throw DavException("${e.message}")
        }
        // Only one retry is made, and the second response is returned whatever its code, so a
        // repeated 503 reaches the caller's httpError.
        if (first.code == 502 || first.code == 503 || first.code == 504) {
            // The first response is closed before retrying so its connection is released.
            first.close()
            // The pause blocks the current thread, which is an IO-dispatcher thread in every
            // caller here.
            Thread.sleep(RETRY_DELAY_MS)
            first = try {
                http.newCall(req).execute()
            } catch (e: IOException) {
                throw DavException("${e.message}")
            }
        }
        return first
    }

    private fun httpError(code: Int, path: String): DavException = when (code) {
        401 -> DavException("WebDAV: неверный логин или пароль (HTTP 401)")
        404 -> DavNotFoundException(path)
        502, 503, 504 -> DavException(
            "Сервер WebDAV не ответил вовремя (HTTP $code). Попробуйте ещё раз через минуту.",
        )
        else -> DavException("WebDAV: HTTP $code")
    }

    private fun parseXml(xml: String): Document =
        try {
            DocumentBuilderFactory.newInstance().apply {
                // Required because every lookup uses getElementsByTagNameNS with the "DAV:"
                // namespace, which finds nothing in a non-namespace-aware DOM.
                isNamespaceAware = true
                // Внешние сущности и DTD не загружаются; неподдерживаемые парсером флаги пропускаются
                runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
                runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
                runCatching { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
            }.newDocumentBuilder().parse(ByteArrayInputStream(xml.toByteArray(Charsets.UTF_8)))
        } catch (e: Exception) { throw DavException("${e.message}") }

    /**
     * addPathSegments splits on '/', so "docs/a.txt" appends two encoded segments to the base
     * path.
     */
    private fun url(relPath: String): HttpUrl =
        cfg.baseUrl.toHttpUrl().newBuilder().addPathSegments(relPath).build()

    private fun basePath(): String =
        (cfg.baseUrl.toHttpUrl().encodedPath.decode() ?: "").let { if (it.endsWith("/")) it else "$it/" }

    /**
     * An href outside the base is kept whole, and its leading '/' is removed by the caller's trim.
     */
    private fun relativeTo(href: String, base: String): String =
        if (href.startsWith(base)) href.substring(base.length) else href

    private fun hrefOf(response: Element): String? {
        val href = response.childText("href") ?: return null
        // Сервер иногда возвращает абсолютный URL
        val path = if (href.startsWith("http://") || href.startsWith("https://")) {
            // An unparseable absolute URL makes the whole entry skipped in list.
            runCatching { href.toHttpUrl().encodedPath }.getOrNull() ?: return null
        } else href
        // Malformed percent escapes make decode return null, which also skips the entry.
        return path.decode()
    }

    private fun isDir(response: Element): Boolean =
        prop(response).getElementsByTagNameNS(DAV, "collection").length > 0

    private fun modified(response: Element): Long {
        val text = prop(response).childText("getlastmodified") ?: return 0
        return runCatching {
            // Locale.US makes the English day and month names parse; any parse failure yields 0.
            SimpleDateFormat(HTTP_DATE, Locale.US).parse(text)!!.time
        }.getOrNull() ?: 0L
    }

    private fun size(response: Element): Long {
        val text = prop(response).childText("getcontentlength") ?: return 0
        // A missing or non-numeric length, as usually for directories, yields 0.
        return text.trim().toLongOrNull() ?: 0
    }

    /**
     * The first propstat holding a prop is used; without one, the response element itself is
     * searched.
     */
    private fun prop(response: Element): Element =
        response.children("propstat").mapNotNull { it.children("prop").firstOrNull() }.firstOrNull() ?: response

    private fun Element.childText(localName: String): String? =
        children(localName).firstOrNull()?.textContent

    /**
     * getElementsByTagNameNS matches all descendants, not only direct children, so on the document
     * element this finds every response.
     */
    private fun Element.children(localName: String): List<Element> {
        val nl = getElementsByTagNameNS(DAV, localName)
        return (0 until nl.length).mapNotNull { nl.item(it) as? Element }
    }

    private fun auth(b: Request.Builder) =
        b.header("Authorization", Credentials.basic(cfg.user, cfg.password))

    private fun String.decode(): String? =
        runCatching { URLDecoder.decode(this.replace("+", "%2B"), "UTF-8") }.getOrNull()

    companion object {
        private const val DAV = "DAV:"
        private const val HTTP_DATE = "EEE, dd MMM yyyy HH:mm:ss zzz"
        private val XML = "application/xml; charset=utf-8".toMediaType()
        private val OCTET = "application/octet-stream".toMediaType()
        /** Задержка перед повторным запросом при 5xx. */
        private const val RETRY_DELAY_MS = 1000L
        // Requests exactly the three properties read by modified, size and isDir.
        private val PROPFIND_BODY =
            "<?xml version=\"1.0\"?><d:propfind xmlns:d=\"DAV:\"><d:prop><d:getlastmodified/><d:getcontentlength/><d:resourcetype/></d:prop></d:propfind>"
    }
}
