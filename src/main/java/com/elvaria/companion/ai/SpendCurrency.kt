/*
 * Lists the currencies a spend total can be counted in: roubles and dollars.
 */
package com.elvaria.companion.ai

enum class SpendCurrency { RUB, USD }
