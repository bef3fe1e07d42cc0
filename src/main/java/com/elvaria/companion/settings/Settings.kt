/*
 * Holds the user settings as one immutable value; the derived properties pick the provider profile
 * from the profile list on each read, and isComplete decides whether the core setup is filled in.
 */
package com.elvaria.companion.settings

import com.elvaria.companion.ai.ProviderProfile
import com.elvaria.companion.dav.DavConfig

/** 全部用户可调设置的不可变快照。 */
data class Settings(
    val dav: DavConfig,
    val cachePath: String,
    val booksPath: String,
    val profiles: List<ProviderProfile>,
    val activeProfileId: String?,
    /** 学习功能辅助模型配置 id；null 表示跟随默认。 */
    val studyProfileId: String? = null,
    val booksSource: BooksSourceType = BooksSourceType.WEBDAV,
    val localBooksUri: String = "",
    val readerMode: ReaderMode = ReaderMode.MOON_PLUS,
    val readerApp: String = "",
    val strictSpoilers: Boolean = false,
    /** 是否已完成初装向导。 */
    val wizardDone: Boolean = false,
    /** 本机身份。 */
    val deviceId: String = "",
    /** 服务端返回的服务到期日。 */
    val serverExpiresAt: String = "",
    /** 服务端最近一次返回的授权状态原文。 */
    val serverStatus: String = "",
    /** 服务端下发的套餐名。 */
    val serverPlanTitle: String = "",
    /** 评估版是否已用过。 */
    val trialUsed: Boolean = false,
) {
    /**
     * An unset or unmatched id falls back to the first profile, so this is null only when the
     * profile list is empty.
     */
    val activeProfile: ProviderProfile?
        get() = profiles.firstOrNull { it.id == activeProfileId } ?: profiles.firstOrNull()

    /** 学习辅助用的模型：指定了"学习辅助模型"就用它，否则跟随默认。 */
    val studyProfile: ProviderProfile?
        get() = profiles.firstOrNull { it.id == studyProfileId } ?: activeProfile

    /** 是否已配齐核心（模型配置 + 书本来源 + 阅读模式所需的 WebDAV 缓存）。空 profile 也算未完成。 */
    fun isComplete(): Boolean {
        if (activeProfile == null) return false
        // Each books source needs its own location to be non-blank.
        when (booksSource) {
            BooksSourceType.WEBDAV -> if (dav.baseUrl.isBlank()) return false
            BooksSourceType.LOCAL -> if (localBooksUri.isBlank()) return false
        }
        // Outside SELECTION mode, the WebDAV URL and cache path are required even for a LOCAL
        // source, so LOCAL with a URI in MOON_PLUS mode but a blank baseUrl returns false.
        return readerMode == ReaderMode.SELECTION ||
            (dav.baseUrl.isNotBlank() && cachePath.isNotBlank())
    }
}
