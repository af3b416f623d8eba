/*
 * Builds the client-side checklist for a submission form and decides whether the form may be sent.
 * buildChecklist reads the trimmed name and package, the parsed APK result, the owner state and
 * the icon and screenshot fields. It appends one VerificationCheck per rule in a fixed order.
 * canSubmit reruns it on every call and allows sending only when an APK result exists, no verify
 * or submit is in progress, and no entry is FAIL, so WARNING entries never block sending.
 */
package com.game.play.ui

import com.game.play.data.verifier.CheckState
import com.game.play.data.verifier.VerificationCheck

/** Pola package Android (setidaknya dua segmen, tiap segmen diawali huruf). */
private val PACKAGE_REGEX = Regex("""^[A-Za-z][A-Za-z0-9_]*(\.[A-Za-z][A-Za-z0-9_]*)+$""")

/**
 * Bangun daftar periksa otomatis di sisi klien.
 *
 * Beberapa cek mengikuti [OwnerState] (perangkat ini pemilik dari paket ini atau bukan).
 */
fun buildChecklist(f: SubmitForm): List<VerificationCheck> {
    // The order in which checks are appended is the order the list is returned in.
    val checks = mutableListOf<VerificationCheck>()
    val name = f.name.trim()
    val pkg = f.packageName.trim()
    val apk = f.result

    // Verifikasi pemilik terdaftar. Ini gerbang, bukan peringatan biasa.
    if (f.updatePackage != null) {
        // Added only for updates, when updatePackage is non-null. CHECKING also counts as FAIL, so
        // canSubmit stays false until verification settles, and every other non-VERIFIED state
        // gets the retry hint.
        checks += when (f.ownerState) {
            OwnerState.VERIFIED -> VerificationCheck(
                label = "Verifikasi pemilik",
                state = CheckState.PASS,
                detail = "Akun Anda tercatat sebagai pemilik ${f.updatePackage}.",
            )
            OwnerState.CHECKING -> VerificationCheck(
                label = "Verifikasi pemilik",
                state = CheckState.FAIL,
                detail = "Sedang memverifikasi…",
            )
            else -> VerificationCheck(
                label = "Verifikasi pemilik",
                state = CheckState.FAIL,
                detail = "Perangkat ini belum dikenali sebagai pemilik aplikasi tersebut. " +
                    "Ketuk Verifikasi ulang, atau kirim dari perangkat yang dipakai saat " +
                    "pertama kali mengirim aplikasi ini.",
            )
        }
    }

    // Length is measured after trimming, so "  ab " fails with a length of 2.
    checks += if (name.length >= 3) {
        VerificationCheck("Nama aplikasi", CheckState.PASS, name)
    } else {
        VerificationCheck("Nama aplikasi", CheckState.FAIL, "Isi minimal 3 karakter.")
    }

    // Needs at least two dot-separated segments, each starting with a letter: "com.contoh" passes,
    // while "app" and "com.1x" fail.
    checks += if (PACKAGE_REGEX.matches(pkg)) {
        VerificationCheck("Package", CheckState.PASS, pkg)
    } else {
        VerificationCheck("Package", CheckState.FAIL, "Package belum benar. Contohnya: com.contoh.aplikasi")
    }

    checks += if (f.description.trim().length >= 10) {
        VerificationCheck("Deskripsi", CheckState.PASS, "Deskripsi terisi.")
    } else {
        VerificationCheck("Deskripsi", CheckState.FAIL, "Deskripsi minimal 10 karakter.")
    }

    // With no APK result only this failure is added, and every APK-derived check below is skipped.
    if (apk == null) {
        checks += VerificationCheck("File aplikasi", CheckState.FAIL, "Belum ada file APK yang dipilih.")
    } else {
        // The APK's own checks are appended unchanged, so any FAIL among them also blocks
        // canSubmit.
        checks += apk.checks

        // Compares case-sensitively against the trimmed form package, and is skipped when the APK
        // reported no package name.
        apk.packageName?.let {
            checks += if (it == pkg) {
                VerificationCheck(
                    "Package sesuai APK", CheckState.PASS, "Package di form sama dengan yang di APK.",
                )
            } else {
                VerificationCheck("Package sesuai APK", CheckState.FAIL, "Di form: $pkg, di APK: $it")
            }
        }

        // Pakai nomor versi kalau ada.
        if (f.updatePackage != null && apk.versionCode > 0) {
            // Runs only for updates with a positive versionCode, so 0 or less skips it. For
            // example, APK 12 against store 12 fails and 13 passes.
            checks += if (apk.versionCode > f.currentVersionCode) {
                VerificationCheck(
                    "Versi update", CheckState.PASS,
                    "Nomor versi APK (${apk.versionCode}) sudah lebih tinggi dari yang di toko (${f.currentVersionCode}).",
                )
            } else {
                VerificationCheck(
                    "Versi update", CheckState.FAIL,
                    "Nomor versi APK (${apk.versionCode}) harus lebih tinggi dari yang di toko " +
                        "(${f.currentVersionCode}).",
                )
            }
        }

        // Nama di aplikasi dan nama APK sama
        apk.appName?.let {
            // Skipped when the trimmed form name is empty. The comparison ignores case, and a
            // mismatch is only a WARNING.
            if (name.isNotEmpty()) {
                checks += if (it.equals(name, ignoreCase = true)) {
                    VerificationCheck("Nama sesuai APK", CheckState.PASS, "Nama sama dengan nama aplikasi di APK.")
                } else {
                    VerificationCheck("Nama sesuai APK", CheckState.WARNING, "Label di APK: $it")
                }
            }
        }
    }

    // Ikon berlaku: dipilih manual, atau memakai foto aplikasi yang sudah ada.
    checks += when {
        // A picked icon takes precedence over the existing store icon; autoIcon changes only the
        // detail text.
        f.iconUri != null -> VerificationCheck(
            "Foto aplikasi", CheckState.PASS,
            if (f.autoIcon) "Ikon terdeteksi otomatis dari APK." else "Foto/ikon dipilih.",
        )
        // Falls back to the current icon URL, which counts as missing when it is null or blank.
        !f.existingIconUrl.isNullOrBlank() -> VerificationCheck(
            "Foto aplikasi", CheckState.PASS, "Memakai foto aplikasi saat ini.",
        )
        else -> VerificationCheck("Foto aplikasi", CheckState.FAIL, "Pilih foto aplikasi.")
    }

    // Ikon di dalam APK: kalau foto dipilih, foto itu dipakai untuk ikonnya.
    if (f.useApkIcon && f.iconUri != null) {
        // Shown only when the APK icon is to be replaced and a new image is actually picked. It is
        // a WARNING, so it does not block sending.
        checks += VerificationCheck(
            "Ikon di dalam APK",
            CheckState.WARNING,
            "Ikon di dalam APK akan diganti dengan foto ini, lalu APK ditandatangani ulang " +
                "dengan kunci pengembang di HP ini. Pakai pilihan ini terus di setiap update.",
        )
    }

    // Screenshot tidak wajib
    checks += if (f.screenshots.isEmpty() && f.existingScreenshots.isEmpty()) {
        // When both lists are empty the result is a WARNING, so having no screenshots never blocks
        // submitting.
        VerificationCheck(
            "Screenshot",
            CheckState.WARNING,
            "Sebaiknya tambah screenshot, tapi boleh dikosongkan.",
        )
    } else {
        // New and existing screenshots are counted together: 2 new plus 1 existing reads "3
        // screenshot.".
        VerificationCheck(
            "Screenshot", CheckState.PASS, "${f.screenshots.size + f.existingScreenshots.size} screenshot.",
        )
    }

    // The mutable list is returned through the read-only List type.
    return checks
}

/** Bisa dikirim kalau APK sudah dibaca, tidak sedang diperiksa atau dikirim, dan tak ada yang gagal. */
fun canSubmit(f: SubmitForm): Boolean =
    f.result != null &&
        !f.verifying &&
        !f.submitting &&
        buildChecklist(f).none { it.state == CheckState.FAIL }
