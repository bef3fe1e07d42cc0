/*
 * Implements KeyValueStore on one encrypted SharedPreferences file: reads go straight to
 * getString, and writes put every map entry into a single editor committed with apply.
 */
package com.elvaria.companion.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** Encrypted-at-rest [KeyValueStore] backed by EncryptedSharedPreferences
 *  (AES256-SIV keys, AES256-GCM values, AES256-GCM master key). */
class EncryptedStore(context: Context) : KeyValueStore {

    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context.applicationContext,
        FILE_NAME,
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * Returns null when the key was never written.
     */
    override fun get(key: String): String? = prefs.getString(key, null)

    override fun put(values: Map<String, String?>) {
        val editor = prefs.edit()
        // A null value removes the key, as SharedPreferences.Editor.putString does.
        values.forEach { (k, v) -> editor.putString(k, v) }
        // apply writes to disk asynchronously, so put returns before the data is persisted.
        editor.apply()
    }

    private companion object {
        const val FILE_NAME = "secure_settings"
    }
}
