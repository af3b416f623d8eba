/*
 * Keeps the app's settings in the context's DataStore and exposes them as a stream of AppSettings,
 * with suspend setters that each run one edit transaction. Read I/O errors become empty
 * preferences so every field falls back to its default, while other errors are rethrown. installId
 * and setInstallId share the INSTALL_ID_FORMAT check.
 *
 * Declares a single preferences DataStore on Context, holding app settings, user identity, photo
 * path and an anonymous install ID under typed keys, plus a pattern a stored install ID must
 * match: the prefix "id" then 20 to 40 letters, digits, underscores or hyphens.
 */
package com.game.play.data

import android.content.Context
import android.util.Base64
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import java.security.SecureRandom
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// DataStore berkas tunggal untuk semua kunci aplikasi.
private val Context.dataStore by preferencesDataStore(name = "porstore_settings")

// Semua kunci preferensi aplikasi didefinisikan di sini.
val KEY_DARK = intPreferencesKey("dark_mode")
val KEY_NOTIF = booleanPreferencesKey("notifications")
val KEY_WIFI = booleanPreferencesKey("wifi_only")
/**
 * Stored as an Int key, so reads and writes must use Int values, not strings.
 */
val KEY_USER_NO = intPreferencesKey("user_number")
val KEY_USER_NAME = stringPreferencesKey("user_name")
val KEY_PHOTO = stringPreferencesKey("photo_path")
// ID perangkat anonim.
val KEY_INSTALL = stringPreferencesKey("install_id")

// Format ID perangkat yang sah: `id` + 20..40 karakter alfanumerik,
// underscore, atau tanda hubung.
val INSTALL_ID_FORMAT = Regex("^id[A-Za-z0-9_-]{20,40}$")

class SettingsStore(private val context: Context) {

    /**
     * Missing keys map to false, 0 or an empty string, but darkMode stays null when never set, so
     * "not chosen" differs from an explicit off.
     */
    val flow: Flow<AppSettings> = context.dataStore.data
        .catch { e ->
            if (e is IOException) {
                emit(emptyPreferences())
            } else {
                throw e
            }
        }
        .map { p ->
            AppSettings(
                darkMode = p[KEY_DARK]?.let { it == 1 },
                notifications = p[KEY_NOTIF] ?: false,
                wifiOnly = p[KEY_WIFI] ?: false,
                userNumber = p[KEY_USER_NO] ?: 0,
                userName = p[KEY_USER_NAME] ?: "",
                photoPath = p[KEY_PHOTO] ?: ""
            )
        }

    suspend fun ensureUser() {
        // The check and the write share one transaction: a missing or 0 user number becomes 1, and
        // any other value is kept.
        context.dataStore.edit { p ->
            if ((p[KEY_USER_NO] ?: 0) == 0) p[KEY_USER_NO] = 1
        }
    }

    /** 이 기기의 설치 ID. 저장된 값이 없거나 INSTALL_ID_FORMAT 에 맞지 않으면 새로 생성해 영구 저장한다.
     * setInstallId 도 같은 형식으로 검증. */
    suspend fun installId(): String {
        val cur = context.dataStore.data.first()[KEY_INSTALL]
        if (cur != null && INSTALL_ID_FORMAT.matches(cur)) return cur
        // 18 random bytes encode to exactly 24 URL-safe Base64 characters without padding, giving
        // "id" plus 24 characters.
        val bytes = ByteArray(18).also { SecureRandom().nextBytes(it) }
        val fresh = "id" + Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        // Checks again inside the transaction, so a valid ID stored after the first read is not
        // overwritten.
        context.dataStore.edit { p ->
            if (p[KEY_INSTALL] == null || !INSTALL_ID_FORMAT.matches(p[KEY_INSTALL] ?: "")) p[KEY_INSTALL] = fresh
        }
        // Reads the store again so the caller gets the ID that was actually kept, falling back to
        // fresh only if the stored value is still invalid.
        val persisted = context.dataStore.data.first()[KEY_INSTALL]
        return if (persisted != null && INSTALL_ID_FORMAT.matches(persisted)) persisted else fresh
    }

    /** 사용자가 지정한 설치 ID로 교체. 앞뒤 공백을 지운 값이 INSTALL_ID_FORMAT 에 맞을 때만 저장한다.
     * true = 저장됨, false = 형식 어긋남(변경 안 함). */
    suspend fun setInstallId(id: String): Boolean {
        val v = id.trim()
        if (!INSTALL_ID_FORMAT.matches(v)) return false
        context.dataStore.edit { p -> p[KEY_INSTALL] = v }
        return true
    }

    suspend fun setDark(on: Boolean) {
        // Stored as 1 or 0; the flow maps only 1 to true.
        context.dataStore.edit { p ->
            p[KEY_DARK] = if (on) 1 else 0
        }
    }

    suspend fun setNotifications(on: Boolean) {
        context.dataStore.edit { p -> p[KEY_NOTIF] = on }
    }

    suspend fun setWifiOnly(on: Boolean) {
        context.dataStore.edit { p -> p[KEY_WIFI] = on }
    }

    /** 사용자 이름 저장. */
    suspend fun setUserName(name: String) {
        // An empty name reads back the same as an unset one, because the flow defaults a missing
        // name to an empty string.
        context.dataStore.edit { p -> p[KEY_USER_NAME] = name }
    }

    /** 사진 파일 경로 저장. */
    suspend fun setPhotoPath(path: String) {
        context.dataStore.edit { p -> p[KEY_PHOTO] = path }
    }
}
