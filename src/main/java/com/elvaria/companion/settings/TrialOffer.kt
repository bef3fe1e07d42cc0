package com.elvaria.companion.settings

/** Предложение бесплатного пробного доступа. Видимость — через [visible] на [Settings]. */
object TrialOffer {

    /** Надпись на кнопке пробного доступа. */
    const val BUTTON = "Попробовать бесплатно"

    /** Пояснение к предложению. */
    const val NOTE = "Без кода: 30 ₽ на запросы к ИИ на 30 дней, один раз на устройство."

    /**
     * Предложение показываем только если пробный доступ ещё не получен И нет активного
     * доступа ([Entitlement.readerActive]).
     */
    fun visible(s: Settings, nowMs: Long): Boolean =
        !s.trialUsed && !Entitlement.readerActive(s, nowMs)
}
