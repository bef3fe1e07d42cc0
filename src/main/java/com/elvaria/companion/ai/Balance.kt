package com.elvaria.companion.ai

/**
 * Баланс активации.
 */
data class Balance(
    val budgetRub: Double,
    val spentRub: Double,
    val remainingRub: Double,
    val expiresAt: String,
    val status: String,
    val planTitle: String = "",
)
