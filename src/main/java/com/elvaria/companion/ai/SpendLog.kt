package com.elvaria.companion.ai

import java.io.File
import java.io.IOException
import java.time.LocalDate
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
