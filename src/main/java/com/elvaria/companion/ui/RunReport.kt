package com.elvaria.companion.ui

/** Выполняет работу, собирающую текст отчёта. */
suspend fun runReport(work: suspend () -> String): String = work()
