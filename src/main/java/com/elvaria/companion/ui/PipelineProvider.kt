/*
 * Keeps one process-wide assist pipeline and the shared logs it depends on. get builds an
 * AssistPipeline on the first call and reuses it until it is called with Settings that are not
 * equal to the ones it was built from. In that case build wires a new locator, study manager, chat
 * lambdas and series lookup from the new settings. The session, locate and spend logs are created
 * on first request and then kept for the life of the process. Every public entry point is
 * @Synchronized on this object, so nested calls such as build into locator and sessions re-enter
 * the same lock rather than blocking.
 */
package com.elvaria.companion.ui

import android.content.Context
import android.util.Log
import com.elvaria.companion.AssistPipeline
import com.elvaria.companion.ai.ChatMessage
import com.elvaria.companion.ai.LlmClient
import com.elvaria.companion.ai.LlmException
import com.elvaria.companion.ai.ProviderProfile
import com.elvaria.companion.ai.ScholiiServer
import com.elvaria.companion.ai.SpendLog
import com.elvaria.companion.ai.spendCurrencyFor
import com.elvaria.companion.book.BookParser
import com.elvaria.companion.dav.WebDavClient
import com.elvaria.companion.library.LibraryService
import com.elvaria.companion.library.SeriesContextProvider
import com.elvaria.companion.library.SqliteLibraryIndex
import com.elvaria.companion.position.BookLocator
import com.elvaria.companion.position.LocateLog
import com.elvaria.companion.position.Locator
import com.elvaria.companion.position.MoonPlusPositions
import com.elvaria.companion.position.ReadingSessions
import com.elvaria.companion.position.SelectionLocator
import com.elvaria.companion.settings.Http
import com.elvaria.companion.settings.ReaderMode
import com.elvaria.companion.settings.Settings
import com.elvaria.companion.source.bookSource
import com.elvaria.companion.study.FileStudyStore
import com.elvaria.companion.study.StudyManager
import java.io.File
import java.io.IOException

/**
 * Lazily-built, cached [AssistPipeline]. Rebuilt when [Settings] change.
 */
object PipelineProvider {
    /**
     * The pipeline and the Settings it was built from; get always replaces the two together.
     */
    private var cached: AssistPipeline? = null
    private var cachedFor: Settings? = null
    private var cachedLog: LocateLog? = null
    private var cachedSpend: SpendLog? = null
    /**
     * Has its own settings key because locator can be called directly, outside get.
     */
    private var cachedSelection: SelectionLocator? = null
    private var cachedSelectionFor: Settings? = null
    private var cachedSessions: ReadingSessions? = null

    private const val SESSIONS_FILE = "reading-sessions.json"

    /** Shared reading history. */
    @Synchronized
    fun sessions(context: Context): ReadingSessions {
        // Only the first caller's context is used to place the file; later calls return this same
        // instance.
        cachedSessions?.let { return it }
        val fresh = ReadingSessions(File(context.applicationContext.filesDir, SESSIONS_FILE))
        cachedSessions = fresh
        return fresh
    }

    /** App-wide locate log. */
    @Synchronized
    fun locateLog(context: Context): LocateLog {
        cachedLog?.let { return it }
        val fresh = LocateLog(
            File(context.applicationContext.filesDir, "locate-log.json"),
        )
        cachedLog = fresh
        return fresh
    }

    /** The shared [SpendLog]. */
    @Synchronized
    fun spendLog(context: Context): SpendLog {
        cachedSpend?.let { return it }
        val fresh = SpendLog(File(context.applicationContext.filesDir, "spend-log.json"))
        cachedSpend = fresh
        return fresh
    }

    @Synchronized
    fun get(context: Context, s: Settings): AssistPipeline {
        val existing = cached
        // A first call, or any settings change detected by equals, causes a full rebuild. Equal
        // settings return the existing pipeline untouched.
        if (existing == null || cachedFor != s) {
            val fresh = build(context, s)
            cached = fresh
            cachedFor = s
            return fresh
        }
        return existing
    }

    /** Book-position source for the pipeline — follows the settings' reader mode. */
    @Synchronized
    fun locator(context: Context, s: Settings): BookLocator =
        when (s.readerMode) {
            // MOON_PLUS builds a fresh Locator with a new WebDavClient on every call; only
            // SELECTION mode reuses a cached locator.
            ReaderMode.MOON_PLUS -> moonLocator(context, s)
            ReaderMode.SELECTION -> selectionLocator(context, s)
        }

    private fun moonLocator(context: Context, settings: Settings): Locator {
        val app = context.applicationContext
        val positions = MoonPlusPositions(
            dav = WebDavClient(Http.client, settings.dav),
            cachePath = settings.cachePath,
        )
        return Locator(positions, bookSource(app, settings))
    }

    /** Reused while the settings stay the same. */
    private fun selectionLocator(context: Context, settings: Settings): SelectionLocator {
        val app = context.applicationContext
        // Reused only when the settings it was made for are equal to these; otherwise a new one
        // replaces it.
        cachedSelection?.let { existing ->
            if (cachedSelectionFor == settings) return existing
        }
        val library = SqliteLibraryIndex.shared(app)
        val locator = SelectionLocator(bookSource(app, settings), library, sessions(app))
        cachedSelection = locator
        cachedSelectionFor = settings
        // Sync is requested only when a new locator is created, not when one is reused.
        LibraryService.ensureSync(app, settings)
        return locator
    }

    private fun build(context: Context, settings: Settings): AssistPipeline {
        val app = context.applicationContext
        val library = SqliteLibraryIndex.shared(app)
        // In SELECTION mode ensureSync can run a second time, through locator below.
        LibraryService.ensureSync(app, settings)
        val mirror = SeriesContextProvider(
            index = library,
            source = bookSource(app, settings),
            parse = BookParser::parse,
        )
        return AssistPipeline(
            locator = locator(app, settings),
            study = StudyManager(FileStudyStore(File(app.filesDir, "study")), ask = { messages ->
                chat(app, settings.studyProfile?.let { ScholiiServer.forStudy(it) }, messages)
            }),
            ask = { messages ->
                chat(app, settings.activeProfile?.let { ScholiiServer.forAnswers(it) }, messages)
            },
            series = { meta, bound ->
                mirror.forBook(meta.series, meta.seriesNumber, bound)
            },
            strict = { settings.strictSpoilers },
        )
    }

    /** Sends [messages] with [profile], recording the spend; fails when no profile is chosen. */
    internal suspend fun chat(app: Context, profile: ProviderProfile?, messages: List<ChatMessage>): String {
        val client = LlmClient(
            Http.client,
            onCost = { p, cost -> recordSpend(app, p, cost) },
        )
        // The client is already constructed here, but no request is sent without a profile.
        if (profile == null) {
            throw LlmException(NEED_PROFILE)
        }
        return client.chat(profile, messages)
    }

    /** Logs the cost of a call when the provider's currency is tracked. */
    private fun recordSpend(
        app: Context,
        profile: ProviderProfile,
        costUsd: Double,
    ) {
        // A provider with no tracked currency makes this return at once, and no entry is written.
        val currency = spendCurrencyFor(profile.baseUrl) ?: return
        try {
            spendLog(app).add(profile.id, currency, costUsd)
        } catch (e: IOException) {
            // Only IOException is caught: a failed write is logged under the tag Spend instead of
            // being thrown, while other exceptions still propagate.
            Log.w("Spend", "spend log write failed", e)
        }
    }

    /**
     * Message carried by the LlmException that chat throws when no profile is selected.
     */
    private const val NEED_PROFILE = "Не выбран профиль ИИ"
}
