/*
 * Runs a suspending block and returns its result, adding no handling.
 */
package com.elvaria.companion.ui

private suspend fun <T> attemptBlock(block: suspend () -> T): T {
    return block()
}
