package com.elvaria.companion.ai

import java.io.File
import java.io.IOException
import java.net.URI
import java.time.LocalDate
import java.util.Locale
import kotlin.math.roundToLong
import org.json.JSONObject

/**
 * Локальный журнал расходов API по профилям.
 * Хранится с точностью до микро-единиц валюты (Long), чтобы сложение не копило
 * погрешность. Потеря файла = нулевой счётчик, это нормально.
 */
class SpendLog(
    private val file: File,
    private val today: () -> LocalDate = { LocalDate.now() },
) {
    @Synchronized
    @Throws(IOException::class)
    fun add(profileId: String, currency: SpendCurrency, cost: Double) {
        // NaN/inf/нереальные значения молча отбрасываем — защита целостности счётчика.
        if (cost.isNaN() || cost.isInfinite() || cost < 0.0 || cost > MAX_COST) return
        val log = load()
        val profileObj = log.optJSONObject(profileId)
            ?.takeIf { it.optString(CURRENCY) == currency.name }
            ?: JSONObject()
        profileObj.put(CURRENCY, currency.name)
        val days = profileObj.optJSONObject(DAYS) ?: JSONObject()
        val date = today()
        val day = date.toString()
        days.put(day, days.optLong(day) + (cost * MICRO).roundToLong())
        // Подрезаем старые записи, чтобы файл не рос бесконечно.
        val cutoff = date.minusDays(KEEP_DAYS)
        days.keys().asSequence()
            .filter { runCatching { LocalDate.parse(it).isBefore(cutoff) }.getOrDefault(true) }
            .toList().forEach(days::remove)
        profileObj.put(DAYS, days)
        log.put(profileId, profileObj)
        file.parentFile?.mkdirs()
        file.writeText(log.toString())
    }

    @Synchronized
    fun summary(profileId: String): Spend? {
        val profileObj = load().optJSONObject(profileId) ?: return null
        val currency = runCatching { SpendCurrency.valueOf(profileObj.optString(CURRENCY)) }
            .getOrNull() ?: return null
        val days = profileObj.optJSONObject(DAYS) ?: return null
        val today = today()
        var todayMicro = 0L
        var monthMicro = 0L
        val keys = days.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val date = runCatching { LocalDate.parse(key) }.getOrNull() ?: continue
            val micro = days.optLong(key)
            if (date == today) todayMicro += micro
            if (date.year == today.year && date.month == today.month) monthMicro += micro
        }
        return Spend(todayMicro / MICRO, monthMicro / MICRO, currency)
    }

    private fun load(): JSONObject =
        runCatching { if (file.isFile) JSONObject(file.readText()) else JSONObject() }
            .getOrDefault(JSONObject())

    companion object {
        const val FILE_NAME = "spend-log.json"
        private const val MICRO = 1_000_000.0
        private const val KEEP_DAYS = 62L
        private const val MAX_COST = 100.0  // разумный потолок одного вызова
        private const val CURRENCY = "currency"
        private const val DAYS = "days"
    }
}

/**
 * Picks the currency from the host of the base URL: RouterAI bills in roubles,
 * OpenRouter in dollars. Any other host, or an unparsable URL, gives null.
 */
fun spendCurrencyFor(baseUrl: String): SpendCurrency? {
    val host = try {
        // A URL without a scheme, such as a bare host name, parses with a null host and yields
        // null.
        URI(baseUrl.trim()).host
    } catch (_: Throwable) {
        null
    } ?: return null

    // Only exact hosts match, so subdomains give null.
    return when (host.lowercase()) {
        "routerai.ru" -> SpendCurrency.RUB
        "openrouter.ai" -> SpendCurrency.USD
        else -> null
    }
}

/** Below these amounts the value would round to zero, so an upper bound is shown instead. */
private const val RUB_STEP = 0.05
private const val USD_STEP = 0.0005

fun formatSpend(value: Double, currency: SpendCurrency): String = when (currency) {
    SpendCurrency.RUB -> when {
        value <= 0.0 -> "0 ₽"
        // 0.049 would print as "0,0 ₽". From 0.05 up it rounds to "0,1 ₽".
        value < RUB_STEP -> "< 0,1 ₽"
        else -> String.format(Locale("ru"), "%.1f ₽", value)
    }
    SpendCurrency.USD -> when {
        value <= 0.0 -> "\$0"
        value < USD_STEP -> "< \$0.001"
        else -> String.format(Locale.ROOT, "\$%.3f", value)
    }
}
