/*
 * Stand-in for the device package parser's signers. Under Robolectric on Java 17,
 * getPackageArchiveInfo(path, GET_SIGNING_CERTIFICATES) always returns null (its framework
 * verifier cannot run). This shadow reads the archive without that flag, then verifies the
 * signatures with apksig's ApkVerifier for the running platform version, as the device does, and
 * reports the verified signers in PackageInfo.signingInfo (with a v3 rotation lineage as the
 * certificate history). An unsigned or badly signed archive gives null, as on a device. Calls
 * without GET_SIGNING_CERTIFICATES behave as before. Registered in robolectric.properties.
 */
package com.game.play.stubs

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Build
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import java.io.File

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ShadowArchiveSigners : ShadowApplicationPackageManager() {

    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val signing = PackageManager.GET_SIGNING_CERTIFICATES
        if (flags and signing == 0) return super.getPackageArchiveInfo(archiveFilePath, flags)
        val info = super.getPackageArchiveInfo(archiveFilePath, flags and signing.inv()) ?: return null
        val result = runCatching {
            com.android.apksig.ApkVerifier.Builder(File(archiveFilePath))
                .setMinCheckedPlatformVersion(Build.VERSION.SDK_INT)
                .setMaxCheckedPlatformVersion(Build.VERSION.SDK_INT)
                .build().verify()
        }.getOrNull()
        if (result == null || !result.isVerified) return null
        info.signingInfo = SigningInfo().also { si ->
            shadowOf(si).setSignatures(result.signerCertificates.map { Signature(it.encoded) }.toTypedArray())
            result.signingCertificateLineage?.certificatesInLineage?.let { lineage ->
                shadowOf(si).setPastSigningCertificates(lineage.map { Signature(it.encoded) }.toTypedArray())
            }
        }
        return info
    }
}
