/*
 * Runs the first-launch setup as a four-step flow: where the books are, which reader app is used,
 * which AI provider or invite code to use, and a short usage note. Step position and the rules for
 * moving on live in WizardState, while the field values the user types live in this activity's
 * properties, so screen rotation and step changes keep them. Each render rebuilds the views for
 * the current step from those properties. Moving forward saves a draft through SettingsRepository,
 * finishing or skipping saves once with wizardDone set, and both then open SettingsActivity.
 * Network checks run in coroutines on the main scope and are cancelled when the activity is
 * destroyed.
 */
package com.elvaria.companion.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.elvaria.companion.R
import com.elvaria.companion.ai.InviteClient
import com.elvaria.companion.ai.InviteException
import com.elvaria.companion.ai.ProviderPreset
import com.elvaria.companion.ai.ProviderPresets
import com.elvaria.companion.ai.ProviderProfile
import com.elvaria.companion.ai.ScholiiServer
import com.elvaria.companion.dav.DavConfig
import com.elvaria.companion.library.LibraryService
import com.elvaria.companion.position.MoonPlusPositions
import com.elvaria.companion.settings.BooksSourceType
import com.elvaria.companion.settings.EncryptedStore
import com.elvaria.companion.settings.Http
import com.elvaria.companion.settings.ReaderMode
import com.elvaria.companion.settings.Settings
import com.elvaria.companion.settings.SettingsRepository
import com.elvaria.companion.settings.TrialOffer
import com.elvaria.companion.settings.newDeviceId
import com.elvaria.companion.settings.withSavedServerState
import com.elvaria.companion.settings.withServerProfile
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Мастер первого запуска из 4 шагов.
 * Состояние и проверки шагов лежат в [WizardState]; сохранение идёт через SettingsRepository.
 */
class WizardActivity : Activity() {

    /**
     * Main-thread scope for the network checks; SupervisorJob keeps one failed check from
     * cancelling the others, and onDestroy cancels all of them.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Lazy so that EncryptedStore gets a fully attached Context; the first use is
     * repository.load() in onCreate.
     */
    private val repository by lazy { SettingsRepository(EncryptedStore(this)) }
    /**
     * Holds the step index and the canNext rules; the text values are copied into it by
     * syncAiState before each check.
     */
    internal val state = WizardState()

    private lateinit var body: LinearLayout
    private lateinit var navBar: LinearLayout
    private lateinit var stepTitle: TextView
    private lateinit var stepLabel: TextView

    private lateinit var nextButton: Button
    private lateinit var backButton: Button
    /**
     * Points at the result note of the books step only while that step is shown; renderBody clears
     * it so an async check finishing on another step writes nowhere.
     */
    private var booksResult: TextView? = null

    // Черновик всех отмеченных в мастере выборов.
    private var base: Settings? = null
    /**
     * Working copy of the saved provider profiles; collectDraft writes it back into every draft.
     */
    internal val profiles = mutableListOf<ProviderProfile>()
    /**
     * Id of the profile the wizard edits; null until one is loaded, created in collectDraft, or
     * set by an activation.
     */
    internal var profileId: String? = null

    /**
     * The WebDAV fields are kept as raw text and trimmed only when a DavConfig is built.
     */
    private var davUrl = ""
    private var davUser = ""
    /**
     * Taken from settings in initFromSettings and never put into the instance-state Bundle.
     */
    internal var davPassword = ""
    private var webDavBooksPath = DEFAULT_BOOKS_PATH

    // URI папки с книгами на телефоне.
    private var localBooksUri = ""
    /**
     * Folder path for the MOON_PLUS sync mode; only collectDraft trims it.
     */
    internal var cachePath = ""

    /**
     * Provider key for a non-invite preset; cleared whenever another preset is picked, because a
     * key belongs to one provider.
     */
    internal var apiKey = ""
    internal var customUrl = ""
    internal var model = ""

    // Встроенная активация кода приглашения на шаге ИИ.
    private var inviteCode = ""
    /**
     * True while an invite or trial request runs; disables both buttons of the invite step and
     * makes a second tap return early.
     */
    private var inviteBusy = false
    /**
     * Status line shown under the invite code field; it is saved in the Bundle so it survives
     * rotation.
     */
    private var inviteStatus = ""

    /**
     * Saved settings are loaded first and the Bundle is then applied over them, so unsaved edits
     * from before a rotation win over the stored values.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fonts.init(applicationContext)
        val current = repository.load()
        base = current
        initFromSettings(current)
        // The views are built only after both sources are merged, so the first render already
        // shows the restored step.
        if (savedInstanceState != null) restoreState(savedInstanceState)
        setContentView(scrolled(this, buildRoot()))
        render()
    }

    /**
     * Cancelling before super stops pending checks from touching views of a destroyed activity.
     */
    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Saves the step, the books source and its verification, the folder and WebDAV texts, the
     * reader choice and the AI preset; restoreState reads back the same keys.
     */
    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putInt(K_STEP, state.step)
        out.putBoolean(K_BOOKS_PHONE, state.booksOnPhone)
        out.putBoolean(K_BOOKS_VERIFIED, state.booksVerified)
        out.putInt(K_BOOKS_FOUND, state.booksFound)
        out.putBoolean(K_DAV_OK, state.webDavConfigured)
        out.putString(K_DAV_URL, davUrl)
        out.putString(K_DAV_USER, davUser)
        out.putString(K_BOOKS_PATH, webDavBooksPath)
        out.putString(K_LOCAL_URI, localBooksUri)
        out.putString(K_CACHE, cachePath)
        // WizardState writes its own reader keys; restoreReader reads them back.
        state.saveReader(out)
        out.putString(K_PRESET, state.presetId)
        out.putString(K_API_URL, customUrl)
        out.putString(K_MODEL, model)
        out.putString(K_INVITE_STATUS, inviteStatus)
        out.putBoolean(K_INVITE_ACTIVATED, state.inviteActivated)
    }

    /**
     * Handles only the system folder picker launched with REQUEST_PICK_FOLDER; a cancelled pick or
     * another request leaves the chosen folder unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_PICK_FOLDER || resultCode != RESULT_OK) return
        val uri = data?.data ?: return
        // Without a persisted permission the URI could not be read later, so the pick is rejected
        // and the old folder stays.
        if (!takeFolderPermission(uri)) {
            alert(this, "Нет доступа к папке — выберите её заново")
            return
        }
        // Доступ к прежней папке освобождаем, если выбрана другая.
        val old = localBooksUri
        // Picking the same folder again keeps its permission; only a different earlier folder is
        // released.
        if (old.isNotBlank() && old != uri.toString()) releaseFolderPermission(old)
        localBooksUri = uri.toString()
        state.booksInputChanged()
        renderBody()
        refreshNext()
    }

    // ---- инициализация / восстановление ----

    private fun initFromSettings(s: Settings) {
        // Copies stored settings into the wizard fields and maps the active profile back to a
        // preset choice.
        davUrl = s.dav.baseUrl
        davUser = s.dav.user
        davPassword = s.dav.password
        webDavBooksPath = s.booksPath
        localBooksUri = s.localBooksUri
        cachePath = s.cachePath
        state.booksOnPhone = s.booksSource == BooksSourceType.LOCAL
        state.onWebDavConfigured(s.dav.baseUrl.isNotBlank())
        state.reader = WizardState.readerFromSettings(s.readerApp, s.readerMode)
        state.moonSync = WizardState.moonSyncFromSettings(s.readerApp, s.readerMode)
        profiles.clear()
        profiles.addAll(s.profiles)
        profileId = s.activeProfile?.id
        val active = s.activeProfile
        // An active profile on the ScholiiServer URL selects the invite preset; an unknown URL
        // selects the custom preset with that URL; a known URL selects its preset.
        when {
            active != null && ScholiiServer.isServer(active.baseUrl) -> {
                // Сервер уже подключён: код считается активированным.
                state.presetId = WizardState.INVITE_PRESET_ID
                state.inviteActivated = true
                inviteStatus = "Код активирован"
                apiKey = ""; model = ""
            }
            // With no active profile the preset and key fields keep their defaults.
            active == null -> Unit
            else -> {
                val preset = ProviderPresets.byBaseUrl(active.baseUrl)
                if (preset == null) {
                    state.presetId = WizardState.CUSTOM_PRESET_ID
                    customUrl = active.baseUrl
                } else {
                    state.presetId = preset.id
                    // isCustomPreset is read after presetId is set above, so a preset that is
                    // itself custom still keeps the stored URL in the field.
                    customUrl = if (state.isCustomPreset) active.baseUrl else ""
                }
                apiKey = active.apiKey
                model = active.model
            }
        }
    }

    /**
     * Each getString default is the value already loaded from settings, so a key absent from the
     * Bundle keeps that value; the elvis turns a stored null into an empty string.
     */
    private fun restoreState(b: Bundle) {
        state.booksOnPhone = b.getBoolean(K_BOOKS_PHONE, state.booksOnPhone)
        davUrl = b.getString(K_DAV_URL, davUrl) ?: ""
        davUser = b.getString(K_DAV_USER, davUser) ?: ""
        webDavBooksPath = b.getString(K_BOOKS_PATH, webDavBooksPath) ?: ""
        localBooksUri = b.getString(K_LOCAL_URI, localBooksUri) ?: ""
        cachePath = b.getString(K_CACHE, cachePath) ?: ""
        // The verified flag is applied after the WebDAV flag and only when it was true, so a
        // restore never marks an unchecked source as verified.
        state.onWebDavConfigured(b.getBoolean(K_DAV_OK, state.webDavConfigured))
        if (b.getBoolean(K_BOOKS_VERIFIED, false)) {
            state.markBooksVerified(b.getInt(K_BOOKS_FOUND, 0))
        }
        state.restoreReader(b)
        // The preset is restored from the Bundle, but the key is not, so apiKey keeps the value
        // from settings.
        state.presetId = b.getString(K_PRESET, state.presetId) ?: ""
        customUrl = b.getString(K_API_URL, customUrl) ?: ""
        model = b.getString(K_MODEL, model) ?: ""
        inviteStatus = b.getString(K_INVITE_STATUS, inviteStatus) ?: ""
        if (b.getBoolean(K_INVITE_ACTIVATED, false)) state.inviteActivated = true
        // Copies apiKey and customUrl into the state before the step replay below, because canNext
        // reads them.
        syncAiState()
        // The step is not set directly but replayed with next(), so every gate is checked again;
        // for example, a saved step 2 calls next() up to two times and stops at step 0 or 1 if
        // that step can no longer be passed.
        val target = b.getInt(K_STEP, 0).coerceIn(0, WizardState.STEPS - 1)
        for (i in 0 until target) if (!state.next()) break
    }

    // ---- каркас ----

    private fun buildRoot(): LinearLayout {
        // Fixed frame: step counter, title, the body swapped per step and the navigation bar; only
        // body and navBar are refilled later.
        val root = vertical()
        stepLabel = sectionTitle("")
        root.addView(stepLabel, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        stepTitle = heading("")
        root.addView(stepTitle, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).also { it.topMargin = dp(6) })
        body = vertical(false)
        root.addView(body, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).also { it.topMargin = dp(12) })
        navBar = vertical(false)
        root.addView(navBar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).also { it.topMargin = dp(12) })
        return root
    }

    /**
     * Full redraw for a step change: header texts, body and buttons.
     */
    private fun render() {
        stepLabel.text = "Шаг ${state.step + 1} из ${WizardState.STEPS}"
        stepTitle.text = TITLES[state.step]
        renderBody()
        renderNav()
    }

    /**
     * Rebuilds only the current step's views; the navigation buttons stay, so callers that change
     * a choice also call refreshNext.
     */
    internal fun renderBody() {
        body.removeAllViews()
        // Cleared first because only booksStep sets it again.
        booksResult = null
        when (state.step) {
            WizardState.STEP_BOOKS -> booksStep(body)
            WizardState.STEP_READER -> readerStep(body)
            WizardState.STEP_AI -> aiStep(body)
            else -> howtoStep(body)
        }
    }

    /**
     * New button objects are created on every call, so nextButton and backButton always refer to
     * the buttons on screen.
     */
    private fun renderNav() {
        navBar.removeAllViews()
        // Back is greyed out on the first step; goBack still relies on state.back() returning
        // false there.
        backButton = secondaryButton("Назад") { goBack() }
        backButton.setEnabledStyled(state.step > 0)
        val finish = state.step == WizardState.STEP_HOWTO
        nextButton = if (finish) primaryButton("Готово") { finishWizard() }
                     else primaryButton("Далее") { goNext() }
        nextButton.setEnabledStyled(state.canNext())
        navBar.addView(buttonGroup(backButton, nextButton), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // Skipping is offered only on the first step.
        if (state.step == WizardState.STEP_BOOKS) {
            navBar.addView(
                secondaryButton("Пропустить") { skipWizard() },
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).also { it.topMargin = dp(8) },
            )
        }
    }

    // ---- навигация ----

    internal fun refreshNext() {
        // Syncs the typed AI values first, since canNext for the AI step checks them.
        syncAiState()
        // Guards calls made before renderNav has created the button.
        if (::nextButton.isInitialized) nextButton.setEnabledStyled(state.canNext())
    }

    /**
     * Copies the activity's text fields into WizardState; the invite status and model are not part
     * of the check.
     */
    private fun syncAiState() {
        state.apiKey = apiKey
        state.apiUrl = customUrl
    }

    /**
     * Redraws only when WizardState actually moved back.
     */
    private fun goBack() { if (state.back()) render() }

    /**
     * A failed save keeps the user on the current step, so nothing typed is lost without notice.
     */
    private fun goNext() {
        if (state.step >= WizardState.STEP_HOWTO) return
        // Черновик сохраняем до перехода: мастер можно бросить на любом шаге.
        if (!saveDraft(persistProfile = state.step == WizardState.STEP_AI)) return
        syncAiState()
        // When next() refuses, only the button state is refreshed, leaving the body untouched.
        if (state.next()) render() else refreshNext()
    }

    /** Кнопка варианта выбора: выбранный вариант — основная кнопка, остальные — второстепенные. */
    private fun LinearLayout.variant(text: String, selected: Boolean, onClick: () -> Unit): Button {
        // Adds the button to the parent through block and also returns it.
        val button = if (selected) primaryButton(text) { onClick() } else secondaryButton(text) { onClick() }
        block(button)
        return button
    }

    // ---- шаг 1: книги ----

    private fun booksStep(parent: LinearLayout) {
        // Switching between phone and WebDAV rebuilds the body so only the fields of the chosen
        // source are shown.
        parent.variant("На телефоне", state.booksOnPhone) {
            state.selectBooks(true); renderBody(); refreshNext()
        }
        parent.variant("В облаке (WebDAV)", !state.booksOnPhone) {
            state.selectBooks(false); renderBody(); refreshNext()
        }

        // The own folder browser needs all-files access; the system picker button uses
        // REQUEST_PICK_FOLDER and onActivityResult.
        if (state.booksOnPhone) {
            // Системный выбор папки не даёт выбрать «Загрузки» целиком, поэтому по умолчанию —
            // свой выбор папки с доступом ко всем файлам; системный оставлен кнопкой ниже.
            parent.block(primaryButton("Выбрать папку с книгами") { pickAnyFolder() })
            parent.block(note(folderText()))
            parent.block(note(FOLDER_PICK_HINT))
            parent.block(secondaryButton(SYSTEM_PICKER_LABEL) { openFolderPicker(REQUEST_PICK_FOLDER) })
        } else {
            // Любой WebDAV-сервер — один общий блок полей.
            parent.labeledFull(
                "Адрес WebDAV",
                newField("https://webdav.example.ru/", davUrl) {
                    // A non-blank address alone marks WebDAV as configured until a check proves
                    // more; booksEdited then drops any earlier verification.
                    davUrl = it; state.webDavConfigured = it.isNotBlank(); booksEdited()
                },
            )
            parent.labeledFull("Логин", newField("", davUser) { davUser = it; booksEdited() })
            parent.labeledFull(
                "Пароль",
                newField("", davPassword, secret = true) { davPassword = it; booksEdited() },
            )
            parent.labeledFull(
                "Папка с книгами на WebDAV",
                newField(DEFAULT_BOOKS_PATH, webDavBooksPath) { webDavBooksPath = it; booksEdited() },
            )
            parent.block(note("Подойдёт любой WebDAV: Nextcloud, Яндекс Диск, NAS."))
        }
        // Одна кнопка проверки для обоих источников.
        parent.block(secondaryButton("Проверить") { checkBooks() })
        // The count text appears only after a successful check; otherwise the note is empty.
        val result = note(state.booksFound.takeIf { state.booksVerified }
            ?.let { "Нашёл $it ${booksWord(it)}" } ?: "")
        booksResult = result
        parent.block(result)
    }

    /** Подпись выбранной папки с книгами. */
    private fun folderText(): String =
        when {
            // Falls back to the raw URI when folderDisplayName gives no name.
            localBooksUri.isBlank() -> "Папка не выбрана"
            else -> "Папка: ${folderDisplayName(localBooksUri) ?: localBooksUri}"
        }

    /** Поле источника изменилось: прежняя проверка больше не действует. */
    private fun booksEdited() {
        // Any edit clears the verification and its shown result, so Next depends on checking the
        // current values.
        state.booksInputChanged()
        booksResult?.text = ""
        refreshNext()
    }

    /**
     * Blank inputs are rejected before any network or file access, with a message for the source
     * in use.
     */
    private fun checkBooks() {
        if (state.booksOnPhone && localBooksUri.isBlank()) {
            alert(this, "Сначала выберите папку с книгами")
            return
        }
        if (!state.booksOnPhone && davUrl.trim().isBlank()) {
            alert(this, "Укажите адрес WebDAV")
            return
        }
        booksResult?.text = "Проверяю…"
        // The draft is taken before the coroutine starts, so the count uses the values present at
        // the tap even if the user keeps typing.
        val draft = collectDraft(persistProfile = false)
        scope.launch {
            try {
                val n = countBooks(this@WizardActivity, draft)
                // Marks the source verified with the found count, which the books step gate uses.
                state.markBooksVerified(n)
                // Успешная проверка подтверждает, что WebDAV настроен.
                if (!state.booksOnPhone) state.onWebDavConfigured(true)
                // Saves the verified source right away; profile fields are not written at this
                // point.
                saveDraft(persistProfile = false)
                booksResult?.text = "Нашёл $n ${booksWord(n)}"
            } catch (e: CancellationException) {
                // The screen is gone: the cancelled check updates and shows nothing.
                throw e
            } catch (e: Exception) {
                // A failed check clears any earlier verification so Next cannot pass on stale
                // data; the current password is handed to safeError together with the error.
                state.booksInputChanged()
                booksResult?.text = ""
                alert(this@WizardActivity, safeError(e, listOf(davPassword)))
            }
            refreshNext()
        }
    }

    /**
     * Set when the all-files permission screen is opened, so onResume knows to continue into the
     * folder browser.
     */
    private var awaitingAccess = false

    /**
     * With the permission already granted the folder browser opens at once; otherwise the
     * permission screen is requested first.
     */
    private fun pickAnyFolder() {
        if (AllFilesAccess.isGranted(this)) {
            AllFilesAccess.browse(this, PickAnyFolderHandler(this))
            return
        }
        // The flag stays set until a resume finds the permission granted, so granting it on a
        // later return still continues.
        awaitingAccess = true
        AllFilesAccess.request(this)
    }

    /**
     * Continues the folder pick after returning from the system permission screen.
     */
    override fun onResume() {
        super.onResume()
        // Вернулись из системной настройки «Доступ ко всем файлам» — продолжаем сами.
        if (awaitingAccess && AllFilesAccess.isGranted(this)) {
            // Cleared before browsing so a later resume does not open the browser again.
            awaitingAccess = false
            AllFilesAccess.browse(this, OnResumeFolderHandler(this))
        }
    }

    /**
     * Takes a folder from the own browser: releases the previous folder permission, stores the new
     * folder as a URI and drops verification.
     */
    internal fun useFolder(dir: File) {
        // Releases the earlier folder even if it came from the system picker, since only one
        // folder is kept.
        localBooksUri.takeIf { it.isNotBlank() }?.let { releaseFolderPermission(it) }
        localBooksUri = AllFilesAccess.uriOf(dir)
        state.booksInputChanged()
        renderBody()
        refreshNext()
    }

    // ---- шаг 2: читалка ----

    private fun readerStep(parent: LinearLayout) {
        // One button per ReaderApp value, the selected one highlighted; a choice only redraws when
        // selectReader reports a change.
        for (app in ReaderApp.values()) {
            parent.variant(app.title, state.reader == app) {
                if (state.selectReader(app)) { renderBody(); refreshNext() }
            }
        }
        parent.block(note(state.reader.tip))

        // Only the MOON_PLUS app has the extra sync option; other apps get the selection hint.
        if (state.reader == ReaderApp.MOON_PLUS) {
            // When moonSyncAvailable is false, only a hint is shown explaining that the cloud
            // source on step 1 gives an exact position.
            if (state.moonSyncAvailable()) {
                parent.variant(MOON_SYNC_TOGGLE, state.moonSync) {
                    state.moonSync = !state.moonSync; renderBody(); refreshNext()
                }
                // The cache folder field and search appear only when the resulting reader mode is
                // MOON_PLUS, that is, when sync is turned on and available.
                if (state.readerMode() == ReaderMode.MOON_PLUS) {
                    parent.block(note(MOON_SYNC_HINT))
                    // Edits to this field change cachePath only; they do not affect the Next gate.
                    val cacheField = newField(DEFAULT_CACHE_PATH, cachePath) { cachePath = it }
                    parent.labeledFull("Папка синхронизации Moon+", cacheField)
                    parent.block(secondaryButton("Найти папку") { findCache(cacheField) })
                } else {
                    parent.block(note(SELECTION_HINT))
                }
            } else {
                parent.block(note(MOON_PHONE_HINT))
            }
        } else {
            parent.block(note(SELECTION_HINT))
        }
    }

    /**
     * Searches the WebDAV server for the sync folder, using the WebDAV settings typed on step 1.
     */
    private fun findCache(field: EditText) {
        // Поиск нужен только в режиме синхронизации Moon+.
        if (state.readerMode() != ReaderMode.MOON_PLUS) return
        if (davUrl.trim().isBlank()) {
            alert(this, "Укажите адрес WebDAV")
            return
        }
        // Built from the current fields rather than saved settings, so an unsaved address is used
        // as typed.
        val config = DavConfig(davUrl.trim(), davUser.trim(), davPassword)
        // This three-argument call goes to the separate top-level findCache, which fills the given
        // field.
        scope.launch { findCache(this@WizardActivity, config, field) }
    }

    /** Текст, когда папка синхронизации Moon+ не найдена ни по одному из известных путей. */
    internal fun cacheNotFoundText(): String =
        "Не нашёл папку Moon+ с файлами позиций (.po). " +
            "Проверил: ${MoonPlusPositions.CACHE_CANDIDATES.joinToString(", ")}. " +
            "Включите синхронизацию WebDAV в Moon+ и укажите путь вручную."

    // ---- шаг 3: ИИ-провайдер ----

    private fun aiStep(parent: LinearLayout) {
        // The spinner lists the invite preset first, then every preset from ProviderPresets.ALL.
        val presets = aiPresets()
        val presetSpinner = Spinner(this).apply {
            adapter = this@WizardActivity.spinnerAdapter(presets.map { it.title })
            // An unknown presetId gives index -1, which becomes 0, so the spinner then shows the
            // invite preset.
            setSelection(presets.indexOfFirst { it.id == state.presetId }.coerceAtLeast(0))
        }
        parent.labeledFull("Провайдер", spinnerField(this, presetSpinner))
        // The listener is set after setSelection, but a Spinner still reports its first selection
        // once laid out; the early return below keeps that callback from redrawing again.
        presetSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val chosen = presets[position]
                // Without this check, each rebuilt spinner would report its selection, rebuild the
                // body and loop; it also means a presetId missing from the list is replaced by
                // whatever position 0 holds.
                if (chosen.id == state.presetId) return
                state.presetId = chosen.id
                apiKey = ""               // ключ прежнего провайдера к новому не подходит
                model = ""
                // Switching to the custom preset keeps the URL already typed; any other preset
                // gets its fixed base URL.
                customUrl = if (chosen.id == WizardState.CUSTOM_PRESET_ID) customUrl else chosen.baseUrl
                renderBody(); refreshNext()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        // The invite preset shows its own form with no address, key or model fields.
        if (state.presetId == WizardState.INVITE_PRESET_ID) {
            inviteStep(parent)
            return
        }

        val preset = currentPreset()

        // Only the custom preset lets the user type an address; preset addresses are fixed.
        if (state.isCustomPreset) {
            parent.labeledFull(
                "Адрес API",
                newField("https://api.example.ru/v1", customUrl) { customUrl = it; state.apiUrl = it; refreshNext() },
            )
        } else {
            // Адрес пресета не редактируется: по нему и определяется провайдер.
            parent.block(note("Адрес: ${preset.baseUrl}"))
        }

        parent.labeledFull("Ключ", newField("", apiKey, secret = true) {
            apiKey = it; state.apiKey = it; refreshNext()
        })
        // Подсказка пресета со ссылкой; ссылка открывается в браузере.
        parent.block(note("").also { link ->
            link.bindPresetHint(preset) { url -> runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
        })
        parent.labeledFull("Модель", newField("", model) { model = it })

        parent.block(buttonGroup(
            secondaryButton("Список моделей") { listModels() },
            secondaryButton("Проверить") { checkKey() },
        ))
    }

    /**
     * Falls back to the first entry of ProviderPresets.ALL when presetId matches nothing.
     */
    private fun currentPreset(): ProviderPreset =
        aiPresets().firstOrNull { it.id == state.presetId } ?: ProviderPresets.ALL.first()

    /**
     * Built fresh on each call; the order here matches the spinner positions.
     */
    private fun aiPresets(): List<ProviderPreset> = listOf(INVITE_PRESET) + ProviderPresets.ALL

    /**
     * Form for the invite code, with an optional trial offer and a tap-to-open privacy policy
     * note.
     */
    private fun inviteStep(parent: LinearLayout) {
        parent.block(note(INVITE_INTRO))
        parent.labeledFull(
            "Код",
            newField("SCH-XXXX-XXXX", inviteCode) { inviteCode = it },
        )
        // The status line from an earlier activation or trial is shown above the button.
        if (inviteStatus.isNotBlank()) parent.block(note(inviteStatus))
        parent.block(primaryButton("Активировать") { activateInvite() }.also { it.setEnabledStyled(!inviteBusy) })
        // Trial visibility is decided from the in-memory settings and the current time, so a trial
        // marked as used in base hides the offer on the next render.
        if (TrialOffer.visible(base ?: repository.load(), System.currentTimeMillis())) {
            parent.block(note("Без кода: 30 ₽ на запросы к ИИ на 30 дней, один раз на устройство."))
            parent.block(
                secondaryButton("Попробовать бесплатно") { startTrial() }.also { it.setEnabledStyled(!inviteBusy) },
            )
        }
        // Ссылка на политику конфиденциальности.
        val privacy = note(INVITE_PRIVACY_NOTE).apply {
            gravity = Gravity.CENTER
            setTextColor(getColor(R.color.accent))
            paint?.isUnderlineText = true
            isClickable = true
            isFocusable = true
            setOnClickListener { Links.openUrl(this@WizardActivity, "https://reader-app.example/privacy") }
        }
        parent.block(privacy)
    }

    /**
     * Activates an invite code against the server and stores the resulting server profile as
     * active.
     */
    private fun activateInvite() {
        if (inviteBusy) return
        val code = inviteCode.trim()
        if (code.isBlank()) {
            alert(this, "Введите код приглашения")
            return
        }
        // The length limit applies to the normalized code, not to the raw text.
        if (ScholiiServer.normalizeCode(code).length > 64) {
            alert(this, "Слишком длинный код")
            return
        }
        // Set and redrawn before launching so both buttons show as disabled for the whole request.
        inviteBusy = true
        renderBody()
        refreshNext()
        scope.launch {
            try {
                val current = base ?: repository.load()
                // An existing device id is reused; a new one is saved with the current draft
                // before the request, so the id sent to the server is already stored.
                val deviceId = if (current.deviceId.isNotBlank()) {
                    current.deviceId
                } else {
                    newDeviceId().also { generated ->
                        val withDevice = collectDraft(persistProfile = false).copy(deviceId = generated)
                        repository.save(withDevice)
                        base = withDevice
                    }
                }

                // The HTTP call runs on the IO dispatcher; its result comes back on the main
                // thread.
                val result = withContext(Dispatchers.IO) { InviteClient(Http.client).activate(code, deviceId) }
                // Builds on base, which may have just gained the device id, and adds the server
                // profile with the returned balance, expiry and plan.
                val saved = (base ?: repository.load()).withServerProfile(
                    token = result.token,
                    remainingRub = result.remainingRub,
                    expiresAt = result.expiresAt,
                    planTitle = result.planTitle,
                )
                repository.save(saved)
                base = saved
                // The local profile list and active id follow the saved settings, so later drafts
                // do not drop the server profile.
                profiles.clear()
                profiles.addAll(saved.profiles)
                profileId = saved.activeProfileId

                state.inviteActivated = true
                inviteCode = ""
                val remaining = ScholiiServer.formatBooks(result.remainingRub)
                val until = TrialFlow.formatExpiryDate(result.expiresAt)
                inviteStatus = "Код активирован, осталось $remaining до $until"
            } catch (e: CancellationException) {
                // Отмену корутины не глотаем.
                throw e
            } catch (e: InviteException) {
                // Сообщение уже пользовательское — показываем как есть.
                if (isFinishing || isDestroyed) return@launch
                alert(this@WizardActivity, e.message ?: e.toString())
            } catch (e: Exception) {
                if (isFinishing || isDestroyed) return@launch
                alert(this@WizardActivity, e.message ?: e.toString())
            }
            // Reached after success and after an alert; the early returns above skip it only when
            // the activity is already closing.
            inviteBusy = false
            if (!isFinishing && !isDestroyed) {
                renderBody()
                refreshNext()
            }
        }
    }

    /**
     * Starts a free trial through TrialFlow; it follows the same busy and redraw pattern as
     * activateInvite.
     */
    private fun startTrial() {
        if (inviteBusy) return
        // Кнопки заблокированы, пока идёт запрос.
        inviteBusy = true
        renderBody()
        refreshNext()
        scope.launch {
            // TrialFlow receives the current draft and the repository; on success the returned
            // settings are taken as the new base.
            when (val out = TrialFlow.run(this@WizardActivity, repository, collectDraft(persistProfile = false))) {
                is TrialFlow.Outcome.Ok -> {
                    val saved = out.settings
                    base = saved
                    profiles.clear(); profiles.addAll(saved.profiles); profileId = saved.activeProfileId
                    state.inviteActivated = true
                    inviteCode = ""
                    inviteStatus = TrialFlow.successText(out.activation, out.reissued)
                }
                is TrialFlow.Outcome.Failed -> {
                    // A refused trial that was already used is recorded only in base, not saved,
                    // so the next render of inviteStep hides the offer.
                    if (out.trialUsed) base = (base ?: repository.load()).copy(trialUsed = true)
                    if (isFinishing || isDestroyed) return@launch
                    alert(this@WizardActivity, out.message)
                }
            }
            inviteBusy = false
            if (!isFinishing && !isDestroyed) { renderBody(); refreshNext() }
        }
    }

    /** Профиль провайдера из полей мастера. */
    private fun wizardProfile(): ProviderProfile {
        // Builds the provider profile from the AI step fields, choosing which id it replaces.
        val preset = currentPreset()
        val isInvite = state.presetId == WizardState.INVITE_PRESET_ID
        val existingProfile = profiles.firstOrNull { it.id == profileId }
        // Профиль сервера не перезаписываем профилем обычного провайдера — заводим новый.
        val id = if (isInvite || existingProfile == null || !ScholiiServer.isServer(existingProfile.baseUrl)) {
            // Reuses the current profile id when it is missing, belongs to a non-server provider,
            // or the invite preset is chosen; with no id at all a new one is made.
            profileId ?: UUID.randomUUID().toString()
        } else {
            // The current profile is the server one and a normal provider is chosen, so a new id
            // keeps the server profile alongside it; after collectDraft stores this id, later
            // calls reuse it.
            UUID.randomUUID().toString()
        }
        val url = (if (state.isCustomPreset) customUrl.trim() else preset.baseUrl)
        // The stored key comes from ScholiiServer.keyForProfile, which gets the existing profile,
        // the target URL and the typed key.
        val key = ScholiiServer.keyForProfile(existingProfile, url, apiKey)
        return ProviderProfile(id, preset.title, url, key, model.trim())
    }

    /**
     * Lists models for the profile built from the current fields, without saving it.
     */
    private fun listModels() {
        val profile = wizardProfile()
        // A blank URL can occur only with the custom preset and an empty address field.
        if (profile.baseUrl.isBlank()) {
            alert(this, "Укажите адрес API")
            return
        }
        scope.launch { listModels(this@WizardActivity, profile) }
    }

    /**
     * Sends a test request with the current fields and shows the returned text as a toast.
     */
    private fun checkKey() {
        val profile = wizardProfile()
        if (profile.baseUrl.isBlank()) {
            alert(this, "Укажите адрес API")
            return
        }
        scope.launch {
            try {
                // pingModel is a suspend call run in the main scope; its string result is shown
                // directly.
                toast(pingModel(profile))
            } catch (e: Exception) {
                // Cancellation is rethrown so a destroyed screen does not show an alert; other
                // errors go through safeError with the typed key.
                if (e is CancellationException) throw e
                alert(this@WizardActivity, safeError(e, listOf(apiKey)))
            }
        }
    }

    // ---- шаг 4: как пользоваться ----

    private fun howtoStep(parent: LinearLayout) {
        // Final step with usage text only; its Next button becomes the finish button.
        parent.block(
            note(
                "Выделите текст в книге → в меню выделения нажмите ⋮ → «Схолии» — подсказка без спойлеров; " +
                    "«Сохранить цитату» — цитата в файл рядом с книгой.",
            ),
        )
    }

    // ---- сохранение ----

    /**
     * Черновик из всего, что отметил пользователь. Значения живут в полях активности,
     * чтобы поворот экрана и переходы между шагами не стирали выбор.
     */
    private fun collectDraft(persistProfile: Boolean): Settings {
        // Settings not edited in the wizard, such as the study profile, spoiler mode, wizardDone
        // and device id, are copied from the last saved or loaded settings.
        val current = base ?: repository.load()
        val draftProfiles = profiles.toMutableList()
        var draftProfileId = profileId ?: current.activeProfileId

        // The wizard profile is written only on request and never for the invite preset, whose
        // profile comes from activation.
        if (persistProfile && state.presetId != WizardState.INVITE_PRESET_ID) {
            val profile = wizardProfile()
            val index = draftProfiles.indexOfFirst { it.id == profile.id }
            // Replaces a profile with the same id in place, otherwise appends; for example, with
            // profiles [A] and a wizard profile with id A, the list stays one long with A updated.
            if (index >= 0) draftProfiles[index] = profile else draftProfiles += profile
            draftProfileId = profile.id
            // Also updates profileId, so a new random id from wizardProfile is reused on the next
            // call.
            profileId = profile.id
        }

        // A blank books path falls back to DEFAULT_BOOKS_PATH; withSavedServerState then applies
        // server state from the current settings.
        return Settings(
                dav = DavConfig(davUrl.trim(), davUser.trim(), davPassword),
                cachePath = cachePath.trim(),
                booksPath = webDavBooksPath.trim().ifBlank { DEFAULT_BOOKS_PATH },
                profiles = draftProfiles,
                activeProfileId = draftProfileId,
                studyProfileId = current.studyProfileId,
                booksSource = if (state.booksOnPhone) BooksSourceType.LOCAL else BooksSourceType.WEBDAV,
                localBooksUri = localBooksUri,
                readerMode = state.readerMode(),
                readerApp = state.reader.name,
                strictSpoilers = current.strictSpoilers,
                wizardDone = current.wizardDone,
                deviceId = current.deviceId,
            ).withSavedServerState(current)
    }

    /**
     * Saves the current draft and reports success; base changes only when the save worked, so
     * later drafts build on what is really stored.
     */
    private fun saveDraft(persistProfile: Boolean): Boolean {
        val draft = collectDraft(persistProfile)
        val result = runCatching { repository.save(draft) }
        // On failure the previous base stays and the user sees the error message.
        if (result.isSuccess) base = draft
        result.onFailure { alert(this, "Не удалось сохранить: ${it.message}") }
        return result.isSuccess
    }

    /**
     * Saves the whole draft with the provider profile and wizardDone in one write, then starts the
     * library sync and leaves.
     */
    private fun finishWizard() {
        // Весь черновик вместе с wizardDone=true сохраняем одним save.
        val done = collectDraft(persistProfile = true).copy(wizardDone = true)
        // A failed save shows an alert and returns from finishWizard, since onFailure is inline;
        // no sync is started then.
        val result = runCatching { repository.save(done) }
        // The return inside the lambda leaves finishWizard, so no navigation happens after a
        // failed save.
        result.onFailure { alert(this, "Не удалось сохранить: ${it.message}"); return }
        base = done
        // Первая синхронизация библиотеки идёт в фоне.
        LibraryService.startSync(this, done)
        // Sync is started with the same settings that were just saved.
        openSettings()
    }

    /**
     * Marks the wizard as done without writing the provider profile; other typed values still go
     * into the saved settings.
     */
    private fun skipWizard() {
        val skipped = collectDraft(persistProfile = false).copy(wizardDone = true)
        // Same failure handling as finishWizard: alert, and stay on the wizard.
        val result = runCatching { repository.save(skipped) }
        // No library sync is started when skipping.
        result.onFailure { alert(this, "Не удалось сохранить: ${it.message}"); return }
        base = skipped
        openSettings()
    }

    /**
     * finish() removes the wizard, so Back from settings does not return to it.
     */
    private fun openSettings() {
        startActivity(Intent(this, SettingsActivity::class.java))
        // Called only after a successful save in both the finish and skip paths.
        finish()
    }

    /**
     * Creates an input field that reports each text change through onChange.
     */
    private fun newField(hint: String, value: String, secret: Boolean = false, onChange: (String) -> Unit): EditText =
        input(hint, secret).apply {
            // The text is set before the watcher is attached, so filling in the saved value does
            // not run onChange and, for example, does not clear the books verification.
            setText(value)
            addTextChangedListener(NewFieldWatcher(onChange))
        }

    /**
     * Texts, defaults and Bundle keys used only by this activity.
     */
    private companion object {
        const val DEFAULT_BOOKS_PATH = "BOOKS"
        const val DEFAULT_CACHE_PATH = "Apps/Books/.Moon+/Cache"
        const val SELECTION_HINT =
            "Позиция определяется по выделенному тексту. Библиотека проиндексируется в фоне."
        const val INVITE_INTRO =
            "Введите код приглашения или попробуйте бесплатно. Свой ключ провайдера можно подключить позже в настройках."
        const val INVITE_PRIVACY_NOTE = "Активируя код, вы принимаете политику конфиденциальности"
        const val MOON_PHONE_HINT =
            "Позиция определяется по выделенному тексту — как с другими читалками. " +
                "Если Moon+ синхронизирует позицию в облако (Nextcloud/WebDAV), на шаге 1 можно выбрать " +
                "«В облаке» — тогда позиция будет точной."
        const val MOON_SYNC_HINT = "В Moon+ включите синхронизацию через WebDAV на тот же сервер."
        const val MOON_SYNC_TOGGLE = "Точная позиция через синхронизацию Moon+"

        /**
         * Must match the request code checked in onActivityResult.
         */
        const val REQUEST_PICK_FOLDER = 43

        /**
         * Bundle keys written in onSaveInstanceState and read in restoreState; both sides use the
         * same constants.
         */
        const val K_STEP = "wizard.step"
        const val K_BOOKS_PHONE = "wizard.booksPhone"
        const val K_BOOKS_VERIFIED = "wizard.booksVerified"
        const val K_BOOKS_FOUND = "wizard.booksFound"
        const val K_DAV_OK = "wizard.davOk"
        const val K_DAV_URL = "wizard.davUrl"
        const val K_DAV_USER = "wizard.davUser"
        const val K_BOOKS_PATH = "wizard.booksPath"
        const val K_LOCAL_URI = "wizard.localUri"
        const val K_CACHE = "wizard.cache"
        const val K_PRESET = "wizard.preset"
        const val K_API_URL = "wizard.apiUrl"
        const val K_MODEL = "wizard.model"
        const val K_INVITE_STATUS = "wizard.inviteStatus"
        const val K_INVITE_ACTIVATED = "wizard.inviteActivated"

        /**
         * Spinner entry for the invite flow, with the two trailing text fields left empty; it is
         * selected by WizardState.INVITE_PRESET_ID, and render picks titles from TITLES by step
         * index, one per step.
         */
        val INVITE_PRESET = ProviderPreset(
            WizardState.INVITE_PRESET_ID,
            "Код приглашения",
            "https://api.reader-app.example/v1",
            "",
            "",
        )

        // Заголовки шагов мастера по порядку.
        val TITLES = listOf(
            "Где ваши книги",
            "Как вы читаете",
            "Помощник ИИ",
            "Как пользоваться",
        )
    }
}
