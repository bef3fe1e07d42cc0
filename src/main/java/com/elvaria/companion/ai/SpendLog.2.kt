package com.elvaria.companion.ai

import java.net.URI
import java.util.Locale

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
