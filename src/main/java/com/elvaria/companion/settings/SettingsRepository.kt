/*
 * Maps the app's Settings to and from flat string entries in a KeyValueStore. load reads every key
 * and fills in defaults for missing or unrecognised values. save writes every field back in a
 * single put, while saveServerState and markTrialUsed write only a few keys and leave the rest
 * untouched. All provider profiles share one key: formatProfiles serialises them and parseProfiles
 * reads them back.
 */
package com.elvaria.companion.settings

import com.elvaria.companion.ai.ProviderProfile
import com.elvaria.companion.dav.DavConfig

/**
 * Чтение/запись полей [Settings] через порт [KeyValueStore]. Все значения хранятся плоскими
 * строками; список профилей — по строке на профиль, поля разделены [FIELD_SEPARATOR].
 */
class SettingsRepository(private val store: KeyValueStore) {

    /**
     * Missing keys become empty strings, and a blank books path falls back to DEFAULT_BOOKS_PATH.
     * Enum fields are matched by exact name, so a missing or unknown value yields WEBDAV or
     * MOON_PLUS. Boolean flags are true only when the stored text is "true" (ignoring case), so an
     * absent key reads as false. The two profile ids stay null when absent.
     */
    fun load(): Settings = Settings(
        dav = DavConfig(
            baseUrl = store.get(K_DAV_URL).orEmpty(),
            user = store.get(K_DAV_USER).orEmpty(),
            password = store.get(K_DAV_PASSWORD).orEmpty(),
        ),
        cachePath = store.get(K_CACHE_PATH).orEmpty(),
        booksPath = store.get(K_BOOKS_PATH).orEmpty().ifBlank { DEFAULT_BOOKS_PATH },
        profiles = parseProfiles(store.get(K_PROFILES).orEmpty()),
        activeProfileId = store.get(K_ACTIVE_PROFILE),
        studyProfileId = store.get(K_STUDY_PROFILE),
        booksSource = BooksSourceType.values().firstOrNull { it.name == store.get(K_BOOKS_SOURCE) }
            ?: BooksSourceType.WEBDAV,
        localBooksUri = store.get(K_LOCAL_BOOKS_URI).orEmpty(),
        readerMode = ReaderMode.values().firstOrNull { it.name == store.get(K_READER_MODE) }
            ?: ReaderMode.MOON_PLUS,
        readerApp = store.get(K_READER_APP).orEmpty(),
        strictSpoilers = store.get(K_STRICT_SPOILERS).toBoolean(),
        wizardDone = store.get(K_WIZARD_DONE).toBoolean(),
        deviceId = store.get(K_DEVICE_ID).orEmpty(),
        serverExpiresAt = store.get(K_SERVER_EXPIRES_AT).orEmpty(),
        serverStatus = store.get(K_SERVER_STATUS).orEmpty(),
        serverPlanTitle = store.get(K_SERVER_PLAN_TITLE).orEmpty(),
        trialUsed = store.get(K_TRIAL_USED).toBoolean(),
    )

    /**
     * Writes every field in one put call, storing enums by name and booleans as text so that load
     * can parse them back.
     */
    fun save(s: Settings) = store.put(
        mapOf(
            K_DAV_URL to s.dav.baseUrl,
            K_DAV_USER to s.dav.user,
            K_DAV_PASSWORD to s.dav.password,
            K_CACHE_PATH to s.cachePath,
            K_BOOKS_PATH to s.booksPath,
            K_PROFILES to formatProfiles(s.profiles),
            K_ACTIVE_PROFILE to s.activeProfileId,
            K_STUDY_PROFILE to s.studyProfileId,
            K_BOOKS_SOURCE to s.booksSource.name,
            K_LOCAL_BOOKS_URI to s.localBooksUri,
            K_READER_MODE to s.readerMode.name,
            K_READER_APP to s.readerApp,
            K_STRICT_SPOILERS to s.strictSpoilers.toString(),
            K_WIZARD_DONE to s.wizardDone.toString(),
            K_DEVICE_ID to s.deviceId,
            K_SERVER_EXPIRES_AT to s.serverExpiresAt,
            K_SERVER_STATUS to s.serverStatus,
            K_SERVER_PLAN_TITLE to s.serverPlanTitle,
            K_TRIAL_USED to s.trialUsed.toString(),
        ),
    )

    /** Сохраняет только переданные (не-null) поля состояния сервера; если их нет — ничего не пишет. */
    fun saveServerState(expiresAt: String? = null, status: String? = null, planTitle: String? = null) {
        val updates = linkedMapOf<String, String>()
        if (expiresAt != null) updates[K_SERVER_EXPIRES_AT] = expiresAt
        if (status != null) updates[K_SERVER_STATUS] = status
        if (planTitle != null) updates[K_SERVER_PLAN_TITLE] = planTitle
        // When all three arguments are null there is nothing to write, so the store is not called
        // at all.
        if (updates.isEmpty()) return
        store.put(updates)
    }

    /** Отмечает, что пробный доступ уже получен. */
    fun markTrialUsed() {
        // Only the trial flag is written, and all other keys keep their stored values.
        store.put(mapOf(K_TRIAL_USED to "true"))
    }

    /**
     * Each profile becomes one line of five fields in the order id, name, baseUrl, apiKey, model,
     * and parseProfiles reads them back by position. If a field contains a newline or the
     * separator, the split changes and that profile is dropped on load.
     */
    private fun formatProfiles(list: List<ProviderProfile>): String =
        list.joinToString("\n") { p ->
            listOf(p.id, p.name, p.baseUrl, p.apiKey, p.model).joinToString(FIELD_SEPARATOR)
        }

    /**
     * A line that does not split into exactly PROFILE_FIELDS parts is skipped rather than failing.
     * For example, an empty stored value splits into a single empty line with one part, so the
     * result is an empty list.
     */
    private fun parseProfiles(raw: String): List<ProviderProfile> =
        raw.split("\n").mapNotNull { line ->
            val parts = line.split(FIELD_SEPARATOR)
            if (parts.size != PROFILE_FIELDS) {
                null
            } else {
                ProviderProfile(
                    id = parts[0],
                    name = parts[1],
                    baseUrl = parts[2],
                    apiKey = parts[3],
                    model = parts[4],
                )
            }
        }

    private companion object {
        const val FIELD_SEPARATOR = "\u001F"
        const val PROFILE_FIELDS = 5

        const val DEFAULT_BOOKS_PATH = "BOOKS"

        const val K_DAV_URL = "dav.url"
        const val K_DAV_USER = "dav.user"
        const val K_DAV_PASSWORD = "dav.password"
        const val K_CACHE_PATH = "paths.cache"
        const val K_BOOKS_PATH = "paths.books"
        const val K_PROFILES = "llm.profiles"
        const val K_ACTIVE_PROFILE = "llm.activeProfile"
        const val K_STUDY_PROFILE = "llm.studyProfile"
        const val K_BOOKS_SOURCE = "books.source"
        const val K_LOCAL_BOOKS_URI = "books.localUri"
        const val K_READER_MODE = "reader.mode"
        const val K_READER_APP = "reader.app"
        const val K_STRICT_SPOILERS = "study.strictSpoilers"
        const val K_WIZARD_DONE = "wizard.done"
        const val K_DEVICE_ID = "device.id"
        const val K_SERVER_EXPIRES_AT = "server.expiresAt"
        const val K_SERVER_STATUS = "server.status"
        const val K_SERVER_PLAN_TITLE = "server.planTitle"
        const val K_TRIAL_USED = "trial.used"
    }
}
