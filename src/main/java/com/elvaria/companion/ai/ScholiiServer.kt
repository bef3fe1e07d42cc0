package com.elvaria.companion.ai

private const val RUB_PER_BOOK = 9.0
private const val ROUNDING_EPS = 1e-9   // подавить погрешность double

object ScholiiServer {
    const val BASE_URL = "https://api.scholii.ru/v1"
    const val TRIAL_PLAN_TITLE = "Пробный доступ"
    const val PROFILE_PREFIX = ""
    const val MODEL_ANSWER = "answer"
    const val MODEL_STUDY = "study"

    fun planLabel(planTitle: String): String = planTitle.ifBlank { TRIAL_PLAN_TITLE }

    fun isServer(baseUrl: String): Boolean =
        baseUrl.trim().trimEnd('/').equals(BASE_URL.trimEnd('/'), ignoreCase = true)

    /** Для сервера подставляет модель режима «Ответы». */
    fun forAnswers(p: ProviderProfile): ProviderProfile =
        if (isServer(p.baseUrl)) p.copy(model = MODEL_ANSWER) else p

    /** Для сервера подставляет модель режима «Изучение». */
    fun forStudy(p: ProviderProfile): ProviderProfile =
        if (isServer(p.baseUrl)) p.copy(model = MODEL_STUDY) else p

    /** Ключ при сохранении профиля: при переходе с сервера на другой адрес
     *  неизменённый серверный ключ не переносится. */
    fun keyForProfile(old: ProviderProfile?, newBaseUrl: String, key: String): String =
        if (old != null && isServer(old.baseUrl) && !isServer(newBaseUrl) && key == old.apiKey) ""
        else key

    /** Число книг округляется вниз. */
    fun formatBooks(remainingRub: Double): String {
        val books = kotlin.math.floor(remainingRub / RUB_PER_BOOK + ROUNDING_EPS)
            .toLong().coerceAtLeast(0L)
        return when {
            books <= 0L -> "меньше одной книги"
            else -> "~${books} ${plural(books, "книга", "книги", "книг")}"
        }
    }

    // Формы слова для одного, нескольких и многих.
    private fun plural(n: Long, one: String, few: String, many: String): String {
        val n100 = (n % 100 + 100) % 100; val n10 = n100 % 10
        return when {
            n100 in 11..14 -> many
            n10 == 1L -> one
            n10 in 2..4 -> few
            else -> many
        }
    }

    /** Имя профиля: метка плана и, если известен, остаток в книгах. */
    fun profileName(remainingRub: Double?, planTitle: String = TRIAL_PLAN_TITLE): String {
        val label = planLabel(planTitle)
        return if (remainingRub == null) label
        else "$label (осталось ${formatBooks(remainingRub)})"
    }

    /** Нормализация кода: заглавные, без пробелов. */
    fun normalizeCode(raw: String): String = raw.trim().filterNot { it.isWhitespace() }.uppercase()
}
