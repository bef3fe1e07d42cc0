/*
 * Holds one activation's token, expiry and budget figures, and keeps the token out of its printed
 * form.
 */
package com.elvaria.companion.ai

/**
 * Активация: токен и бюджет. Суммы — в рублях.
 */
data class Activation(
    val token: String,
    val expiresAt: String,
    val budgetRub: Double,
    val remainingRub: Double,
    val planTitle: String = "",
) {
    /**
     * Overrides the data-class default, which would print every field, so strings and logs show
     * *** instead of the token.
     */
    override fun toString(): String =
        "Activation(token=***, expiresAt=$expiresAt, budgetRub=$budgetRub, " +
            "remainingRub=$remainingRub, planTitle=$planTitle)"
}
