/*
 * Pairs a day total and a month total with their single currency.
 */
package com.elvaria.companion.ai

data class Spend(val today: Double, val month: Double, val currency: SpendCurrency)
