package com.elvaria.companion.ai

/** The outcome of a trial request. [reissued] — the activation was issued anew. */
data class Trial(val activation: Activation, val reissued: Boolean)
