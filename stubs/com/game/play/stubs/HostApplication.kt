/*
 * The Application that Robolectric, the Android host, creates for each test (set in
 * src/test/resources/robolectric.properties). A device process has one Application; Robolectric
 * makes a new one per test, while androidx's AndroidViewModel factory keeps the first one in a
 * static field, so later view models would hold an earlier test's context (its files, cache and
 * preferences). Each new Application clears that field, as a fresh process would start without it.
 */
package com.game.play.stubs

import android.app.Application
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory

class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}
