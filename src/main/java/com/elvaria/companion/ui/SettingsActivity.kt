package com.elvaria.companion.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import com.elvaria.companion.ai.InviteException
import com.elvaria.companion.ai.ProviderPresets
import com.elvaria.companion.ai.ProviderProfile
import com.elvaria.companion.ai.ScholiiServer
import com.elvaria.companion.ai.formatSpend
import com.elvaria.companion.ai.spendCurrencyFor
import com.elvaria.companion.dav.DavConfig
import com.elvaria.companion.library.LibraryService
import com.elvaria.companion.library.SyncProgress
import com.elvaria.companion.position.LocateLog
import com.elvaria.companion.settings.Entitlement
import com.elvaria.companion.settings.EncryptedStore
import com.elvaria.companion.settings.PlanSummary
import com.elvaria.companion.settings.Settings
import com.elvaria.companion.settings.SettingsRepository
import com.elvaria.companion.settings.TrialOffer
import com.elvaria.companion.settings.needsResync
import com.elvaria.companion.settings.newDeviceId
import com.elvaria.companion.settings.withServerBalance
import com.elvaria.companion.settings.withServerProfile
import com.elvaria.companion.study.FileStudyStore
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
 * Настройки: тариф, книги, читалка, ИИ, изучение, индекс библиотеки, журнал поиска и цитаты.
 * Точка входа приложения: пока мастер не пройден, отправляет в [WizardActivity].
 */
class SettingsActivity : Activity() {

    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    internal val repository by lazy { SettingsRepository(EncryptedStore(this)) }

    internal lateinit var studyProgress: ProgressBar
    internal lateinit var studyStatus: TextView
    internal var indexCountLoaded = false

    private lateinit var current: Settings
    private lateinit var planLine: TextView
    private lateinit var inviteCode: EditText
    private lateinit var trialBlock: LinearLayout
    private lateinit var davUrl: EditText
    private lateinit var davUser: EditText
    private lateinit var davPassword: EditText
    private lateinit var books: BooksSourcePicker
    private lateinit var reader: Spinner
    private lateinit var moonSync: CheckBox
    private lateinit var cachePath: EditText
    private lateinit var apiUrl: EditText
    private lateinit var apiKey: EditText
    private lateinit var model: EditText
    private lateinit var spend: TextView
    private lateinit var strict: CheckBox
    private lateinit var studyPreview: TextView
    private lateinit var indexCount: TextView
    private lateinit var indexProgress: TextView
    private lateinit var logText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fonts.init(applicationContext)
        current = repository.load()
        if (!current.wizardDone) {
            startActivity(Intent(this, WizardActivity::class.java))
            finish()
            return
        }
        setContentView(scrolled(this, buildRoot()))
        scope.launch { LibraryService.progress.collect(IndexProgressCollector(this@SettingsActivity)) }
        loadIndexCount()
        showSpend()
        refreshBalance()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (::books.isInitialized) books.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        if (::books.isInitialized) books.onResume()
    }

    private fun buildRoot(): LinearLayout {
        val s = current
        val root = vertical()
        root.full(heading("Настройки"))

        // ---- тариф ----
        root.block(sectionTitle("Тариф"))
        planLine = note(PlanSummary.line(s, System.currentTimeMillis())).also { root.block(it) }
        inviteCode = input("SCH-XXXX-XXXX").also { root.labeledFull("Код приглашения", it) }
        root.block(primaryButton("Ввести код приглашения") { activateInvite() })
        trialBlock = vertical(false).apply {
            block(note(TrialOffer.NOTE))
            block(secondaryButton(TrialOffer.BUTTON) { startTrial() })
        }
        root.block(trialBlock)
        showPlan()

        // ---- книги ----
        root.block(sectionTitle("Подключение WebDAV"))
        davUrl = input("https://webdav.example.ru/").apply { setText(s.dav.baseUrl) }
        root.labeledFull("Адрес WebDAV", davUrl)
        davUser = input("").apply { setText(s.dav.user) }
        root.labeledFull("Логин", davUser)
        davPassword = input("", secret = true).apply { setText(s.dav.password) }
        root.labeledFull("Пароль", davPassword)
        books = BooksSourcePicker(this)
        root.block(books.section())
        books.bind(s.booksSource, s.localBooksUri)
        books.setWebDavBooksPath(s.booksPath)

        // ---- читалка ----
        root.block(sectionTitle("Читалка"))
        val apps = ReaderApp.values()
        reader = Spinner(this).apply {
            adapter = spinnerAdapter(apps.map { it.title })
            setSelection(apps.indexOf(WizardState.readerFromSettings(s.readerApp, s.readerMode)))
        }
        root.labeledFull("Приложение", spinnerField(this, reader))
        moonSync = CheckBox(this).apply {
            text = "Точная позиция через синхронизацию Moon+"
            isChecked = WizardState.moonSyncFromSettings(s.readerApp, s.readerMode)
        }
        root.block(moonSync)
        cachePath = input("Apps/Books/.Moon+/Cache").apply { setText(s.cachePath) }
        root.labeledFull("Папка синхронизации Moon+", cachePath)
        root.block(secondaryButton("Найти папку") { findCache() })

        // ---- ИИ ----
        root.block(sectionTitle("Помощник ИИ"))
        val own = ownProfile(s)
        val presets = ProviderPresets.ALL
        val presetSpinner = Spinner(this).apply {
            adapter = spinnerAdapter(presets.map { it.title })
            setSelection(presets.indexOf(own?.let { ProviderPresets.byBaseUrl(it.baseUrl) } ?: presets.last()))
        }
        root.labeledFull("Провайдер", spinnerField(this, presetSpinner))
        apiUrl = input("https://api.example.ru/v1").apply { setText(own?.baseUrl.orEmpty()) }
        root.labeledFull("Адрес API", apiUrl)
        apiKey = input("", secret = true).apply { setText(own?.apiKey.orEmpty()) }
        root.labeledFull("Ключ", apiKey)
        val hint = note("").also { root.block(it) }
        var shownPreset = presetSpinner.selectedItemPosition
        presetSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val preset = presets[position]
                // The spinner first reports the preselected item; only a real change clears them.
                if (position != shownPreset) {
                    shownPreset = position
                    apiKey.setText("")        // ключ прежнего провайдера к новому не подходит
                    model.setText("")
                }
                if (preset.baseUrl.isNotBlank()) apiUrl.setText(preset.baseUrl)
                hint.bindPresetHint(preset) { url -> Links.openUrl(this@SettingsActivity, url) }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        model = input("").apply { setText(own?.model.orEmpty()) }
        root.labeledFull("Модель", model)
        root.block(buttonGroup(
            secondaryButton("Список моделей") { pickModel() },
            secondaryButton("Проверить") { checkModel() },
        ))
        spend = note("").apply { visibility = View.GONE }.also { root.block(it) }
        strict = CheckBox(this).apply {
            text = "Строго без спойлеров"
            isChecked = s.strictSpoilers
        }
        root.block(strict)
        root.block(primaryButton("Сохранить") { saveSettings() })

        // ---- изучение ----
        root.block(sectionTitle("Изучение"))
        studyPreview = note("").also { root.block(it) }
        root.block(buttonGroup(
            secondaryButton("Что открыто") { showPreview() },
            primaryButton("Изучить прочитанное") { study() },
        ))
        studyProgress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
            .apply { visibility = View.GONE }.also { root.block(it) }
        studyStatus = note("").apply { visibility = View.GONE }.also { root.block(it) }
        root.block(secondaryButton("Забыть изученное") {
            FileStudyStore(File(filesDir, "study")).clearAll()
            PipelineProvider.sessions(this).reset()
            toast("Изученное забыто")
        })

        // ---- индекс ----
        root.block(sectionTitle("Индекс библиотеки"))
        indexCount = note("").also { root.block(it) }
        indexProgress = note("").apply { visibility = View.GONE }.also { root.block(it) }
        root.block(buttonGroup(
            secondaryButton("Обновить индекс") { resync(repository.load()) },
            secondaryButton("Очистить индекс") { scope.launch { clearIndex() } },
        ))

        // ---- журнал ----
        root.block(sectionTitle("Журнал поиска места"))
        logText = note(locateLog().render()).also { root.block(it) }
        root.block(buttonGroup(
            secondaryButton("Отправить") { sendLog() },
            secondaryButton("Очистить") { locateLog().clear(); logText.text = locateLog().render() },
        ))

        root.block(sectionTitle("Цитаты"))
        root.block(secondaryButton("Цитаты") { startActivity(Intent(this, QuotesActivity::class.java)) })
        return root
    }

    // ---- тариф ----

    private fun showPlan() {
        val now = System.currentTimeMillis()
        planLine.text = PlanSummary.line(current, now)
        trialBlock.visibility = if (TrialOffer.visible(current, now)) View.VISIBLE else View.GONE
    }

    private fun deviceId(): String = current.deviceId.ifBlank {
        newDeviceId().also { id -> current = current.copy(deviceId = id).also { repository.save(it) } }
    }

    private fun activateInvite() {
        val code = inviteCode.text.toString().trim()
        if (code.isBlank()) {
            alert(this, "Введите код приглашения")
            return
        }
        val deviceId = deviceId()
        scope.launch {
            try {
                val a = activateInviteActivation(code, deviceId)
                current = repository.load().withServerProfile(a.token, a.remainingRub, a.expiresAt, planTitle = a.planTitle)
                repository.save(current)
                inviteCode.setText("")
                showPlan()
            } catch (e: InviteException) {
                alert(this@SettingsActivity, e.message ?: e.toString())
            }
        }
    }

    private fun startTrial() {
        scope.launch {
            when (val out = TrialFlow.run(this@SettingsActivity, repository, repository.load())) {
                is TrialFlow.Outcome.Ok -> {
                    current = out.settings
                    toast(TrialFlow.successText(out.activation, out.reissued))
                }
                is TrialFlow.Outcome.Failed -> {
                    if (out.trialUsed) current = current.copy(trialUsed = true)
                    alert(this@SettingsActivity, out.message)
                }
            }
            showPlan()
        }
    }

    /** Остаток по коду приглашения; отказ сервера сохраняет его статус. */
    private fun refreshBalance() {
        val server = current.profiles.firstOrNull { ScholiiServer.isServer(it.baseUrl) && it.apiKey.isNotBlank() } ?: return
        scope.launch {
            try {
                val b = FetchBalanceJob(server).run()
                current = repository.load().withServerBalance(b.remainingRub, b.expiresAt, b.status, b.planTitle)
                repository.save(current)
            } catch (e: InviteException) {
                if (e.code == Entitlement.STATUS_REVOKED || e.code == Entitlement.STATUS_EXPIRED) {
                    saveInviteStatus(this@SettingsActivity, e.code)
                    current = repository.load()
                }
            }
            showPlan()
        }
    }

    // ---- книги и ИИ ----

    private fun ownProfile(s: Settings): ProviderProfile? = s.profiles.firstOrNull { !ScholiiServer.isServer(it.baseUrl) }

    private fun editedProfile(): ProviderProfile {
        val url = apiUrl.text.toString().trim()
        val title = ProviderPresets.byBaseUrl(url)?.title ?: url
        return ProviderProfile(ownProfile(current)?.id ?: UUID.randomUUID().toString(), title, url,
            apiKey.text.toString().trim(), model.text.toString().trim())
    }

    private fun collect(): Settings {
        val s = repository.load()
        val app = ReaderApp.values()[reader.selectedItemPosition]
        val profile = editedProfile()
        val profiles = if (profile.baseUrl.isBlank() || profile.apiKey.isBlank()) s.profiles
            else s.profiles.filterNot { it.id == profile.id } + profile
        return s.copy(
            dav = DavConfig(davUrl.text.toString().trim(), davUser.text.toString().trim(), davPassword.text.toString()),
            booksSource = books.selected(),
            localBooksUri = books.localBooksUri,
            booksPath = books.webDavBooksPath().ifBlank { "BOOKS" },
            readerApp = app.name,
            readerMode = ReaderChoice.mode(app, moonSync.isChecked),
            cachePath = cachePath.text.toString().trim(),
            profiles = profiles,
            activeProfileId = s.activeProfileId ?: profiles.firstOrNull()?.id,
            strictSpoilers = strict.isChecked,
        )
    }

    private fun saveSettings() {
        val old = repository.load()
        val updated = collect()
        repository.save(updated)
        current = updated
        if (needsResync(old, updated)) resync(updated)
        toast("Сохранено")
        showSpend()
    }

    private fun findCache() {
        val s = collect()
        if (s.dav.baseUrl.isBlank()) {
            alert(this, "Укажите адрес WebDAV")
            return
        }
        scope.launch {
            try {
                val found = detectCache(s)
                if (found == null) alert(this@SettingsActivity, "Не нашёл папку Moon+ с файлами позиций (.po).")
                else cachePath.setText(found)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                alert(this@SettingsActivity, safeError(e, listOf(s.dav.password)))
            }
        }
    }

    private fun pickModel() {
        val profile = editedProfile()
        if (profile.baseUrl.isBlank()) {
            alert(this, "Укажите адрес API")
            return
        }
        scope.launch {
            try {
                showModelPickerDialog(listModels(profile), "Модель", "Поиск модели", "Ничего не найдено") {
                    model.setText(it)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                alert(this@SettingsActivity, safeError(e, listOf(profile.apiKey)))
            }
        }
    }

    private fun checkModel() {
        val profile = editedProfile()
        scope.launch {
            try {
                toast(checkLlm(profile))
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                alert(this@SettingsActivity, safeError(e, listOf(profile.apiKey)))
            }
        }
    }

    private fun showSpend() {
        val profile = current.activeProfile
        if (profile == null || spendCurrencyFor(profile.baseUrl) == null) {
            spend.visibility = View.GONE
            return
        }
        val today = fetchSpend(this, profile)
        spend.visibility = View.VISIBLE
        spend.text = if (today == null) "Расход: пока нет"
            else "Расход сегодня: ${formatSpend(today.today, today.currency)}, за месяц: ${formatSpend(today.month, today.currency)}"
    }

    // ---- изучение ----

    private fun showPreview() {
        scope.launch {
            studyPreview.text = try {
                val p = withContext(Dispatchers.IO) { previewStudy(this@SettingsActivity, repository.load()) }
                "Открыто: «${p.title}», прочитано ${p.percent.toInt()}%"
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                safeError(e)
            }
        }
    }

    private fun study() {
        scope.launch {
            try {
                val st = withContext(Dispatchers.IO) { runStudying(this@SettingsActivity, repository.load()) }
                studyProgress.visibility = View.GONE
                studyStatus.visibility = View.VISIBLE
                studyStatus.text = "Изучено: ${st.fileName}, частей: ${st.studiedChunks}, прочитано ${st.percent.toInt()}%"
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                studyStatus.visibility = View.VISIBLE
                studyStatus.text = safeError(e)
            }
        }
    }

    /** Ход изучения; зовётся из фонового потока. */
    internal fun showStudying(done: Int, total: Int) = runOnUiThread { showStudyingProgress(this, total, done) }

    // ---- индекс ----

    internal fun loadIndexCount() {
        scope.launch {
            val n = withContext(Dispatchers.IO) { countIndexedBooks(this@SettingsActivity) }
            indexCountLoaded = true
            indexCount.text = "В индексе: $n ${booksWord(n)}"
        }
    }

    /** Starts a sync and shows the new count once it has ended, even if no running value was seen. */
    private fun resync(s: Settings) {
        LibraryService.startSync(this, s)
        scope.launch {
            LibraryService.awaitSync()
            loadIndexCount()
        }
    }

    internal fun showIndexProgress(p: SyncProgress) {
        indexProgress.visibility = if (p.running || p.error != null) View.VISIBLE else View.GONE
        indexProgress.text = when {
            p.error != null -> "Ошибка индексации: ${p.error}"
            p.total > 0 -> "Индексирую: ${p.done} из ${p.total}"
            else -> "Индексирую…"
        }
        if (!p.running && indexCountLoaded) loadIndexCount()
    }

    // ---- журнал ----

    private fun locateLog(): LocateLog = PipelineProvider.locateLog(this)

    private fun sendLog() {
        scope.launch {
            val file = withContext(Dispatchers.IO) {
                val text = runReport { locateLog().render() }
                File(LogFileProvider.dir(this@SettingsActivity), "locate-log.txt").apply { writeText(text) }
            }
            val send = Intent(Intent.ACTION_SEND)
                .setType(LogFileProvider.MIME)
                .putExtra(Intent.EXTRA_STREAM, LogFileProvider.uriFor(file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            runCatching { startActivity(Intent.createChooser(send, "Журнал")) }
        }
    }
}
