/*
 * One switch for the device stand-ins in tests and the start harness. The Robolectric shadows
 * (ShadowArchiveSigners, ShadowDeviceInstaller and its Session) are registered globally in
 * src/test/resources/robolectric.properties; install() adds the AndroidKeyStore provider to the
 * JVM's security providers (idempotent; call it before DevSigner is used, e.g. in @Before).
 * askUser and confirm drive the installer's user step (see ShadowDeviceInstaller).
 */
package com.game.play.stubs

import android.content.Intent
import java.security.Security

object DeviceStandIns {
    fun install() {
        val present = Security.getProvider(AndroidKeyStoreStandIn.NAME)
        // Provider dari sandbox Robolectric lain (class loader lain) diganti dengan yang ini.
        if (present is AndroidKeyStoreStandIn) return
        if (present != null) Security.removeProvider(AndroidKeyStoreStandIn.NAME)
        Security.addProvider(AndroidKeyStoreStandIn())
    }

    /** false: pemasangan/penghapusan langsung berhasil tanpa langkah persetujuan pengguna. */
    var askUser: Boolean
        get() = ShadowDeviceInstaller.askUser
        set(v) { ShadowDeviceInstaller.askUser = v }

    /** Pengguna menjawab layar konfirmasi [confirm]; false bila tidak ada langkah yang menunggu. */
    fun confirm(confirm: Intent, accept: Boolean = true): Boolean = ShadowDeviceInstaller.answer(confirm, accept)
}
