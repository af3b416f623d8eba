/*
 * Declares a single preferences DataStore on Context, holding app settings, user identity, photo
 * path and an anonymous install ID under typed keys, plus a pattern a stored install ID must
 * match: the prefix "id" then 20 to 40 letters, digits, underscores or hyphens.
 */
package com.game.play.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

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
