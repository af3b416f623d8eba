/*
 * Holds the state of the app submission form and runs the steps that fill, check and send it. All
 * form state sits in one SubmitForm held by a StateFlow, and every change copies it through
 * update. A new draft starts in pickApk, which inspects the chosen file off the main thread and
 * fills in name, package and icon. An update starts in startUpdate, which prefills from an
 * existing upload and then runs refreshLimits and verifyOwner. The selected file's source and Uri
 * are kept outside the form, and submit needs them before it will upload the file, icon and
 * screenshots and send the payload.
 */
package com.game.play.ui

import android.app.Application
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.game.play.data.PremiumRepository
import com.game.play.data.SettingsStore
import com.game.play.data.SubmitRepository
import com.game.play.data.api.UploadSource
import com.game.play.data.install.Net
import com.game.play.data.signing.ApkIconPatcher
import com.game.play.data.verifier.ApkVerifier
import com.game.play.data.verifier.CheckState
import com.game.play.data.verifier.VerificationCheck
import com.game.play.notify.Notifier
import com.game.play.notify.PublishWatch
import java.io.File
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SubmitViewModel(application: Application) : AndroidViewModel(application) {
    private val ctx = application.applicationContext
    private val repo = SubmitRepository()
    private val settingsStore = SettingsStore(application.applicationContext)
    private val premiumRepo = PremiumRepository(settingsStore)
    /**
     * These are set only by a pickApk whose check did not FAIL, and startUpdate clears them, so
     * submit returns early until a passing file has been picked.
     */
    private var apkSource: UploadSource? = null
    private var apkUri: Uri? = null

    private val _form = MutableStateFlow(SubmitForm())
    val form: StateFlow<SubmitForm> = _form.asStateFlow()

    /**
     * update can rerun the block when another write races with it, so the block should only derive
     * a new form from its argument.
     */
    fun edit(block: (SubmitForm) -> SubmitForm) = _form.update(block)

    // Mode UPDATE: prefill dari aplikasi milik sendiri, lalu verifikasi kepemilikan.
    fun startUpdate(app: SubmitRepository.MyUpload) {
        apkSource = null       // file APK baru akan dipilih ulang
        apkUri = null
        // Replaces the whole form, so the previous draft's picked icon, screenshots and
        // verification result are dropped.
        _form.value = SubmitForm(
            name = app.name,
            packageName = app.packageName,
            category = app.category,
            description = app.description,
            autoPackage = true,
            updateId = app.id,
            updatePackage = app.packageName,
            currentVersionCode = app.versionCode,
            currentVersionName = app.versionName,
            existingIconUrl = app.iconUrl.takeIf { it.isNotBlank() },
            existingScreenshots = app.screenshots,
            ownerState = OwnerState.CHECKING,
        )
        // Both calls launch their own coroutines and may finish in either order. Each copies only
        // its own fields into the current form.
        refreshLimits()
        verifyOwner()
    }

    // Verifikasi klien: pastikan aplikasi masih milik perangkat ini.
    fun verifyOwner() {
        // Without an update package (a new draft), this does nothing and leaves ownerState
        // unchanged.
        val pkg = _form.value.updatePackage ?: return
        viewModelScope.launch {
            _form.update { it.copy(ownerState = OwnerState.CHECKING, message = null) }
            try {
                val installId = settingsStore.installId()
                val mine = withContext(Dispatchers.IO) { repo.mine(installId) }
                // Ownership means only that some app listed for this install id has exactly the
                // same package name.
                val owned = mine.apps.any { it.packageName == pkg }
                _form.update {
                    it.copy(
                        ownerState = if (owned) OwnerState.VERIFIED else OwnerState.FAILED,
                        message = if (owned) null else
                            "Perangkat ini bukan pemilik aplikasi tersebut. Update hanya bisa dikirim dari perangkat " +
                                "yang dipakai saat pertama kali mengirim aplikasi ini; hubungi admin bila itu bukan lagi perangkatmu.",
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that clearing viewModelScope is not reported as a
                // failed verification.
                throw e
            } catch (e: Exception) {
                _form.update { it.copy(ownerState = OwnerState.FAILED, message = "Verifikasi gagal: ${Net.describe(e, "kesalahan jaringan")}") }
            }
        }
    }

    fun setIcon(uri: Uri?) {
        if (uri != null) _form.update { it.copy(iconUri = uri, autoIcon = false) }
    }

    fun setScreenshots(uris: List<Uri>) {
        // Duplicates are removed before the list is trimmed. For example, existing [a, b] plus
        // picked [b, c, d] with a limit of 3 becomes [a, b, c, d] and then [a, b, c].
        _form.update { it.copy(screenshots = (it.screenshots + uris).distinct().take(it.maxScreenshots)) }
    }

    /**
     * If the status cannot be read, the form keeps its current limits. If the limit drops, the
     * surplus screenshots are cut, so 5 picked with a new limit of 3 keeps the first 3.
     */
    fun refreshLimits() {
        viewModelScope.launch {
            try {
                val status = premiumRepo.status()
                _form.update {
                    it.copy(
                        premium = status.premium,
                        maxScreenshots = status.maxScreenshots,
                        maxBytes = status.maxBytes,
                        screenshots = it.screenshots.take(status.maxScreenshots),
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Batas yang sudah ada tetap dipakai bila status gagal dibaca.
            }
        }
    }

    // Pilih file .apk/.aab → verifikasi lokal + autofill
    // nama, package, dan ikon dari metadata file.
    fun pickApk(uri: Uri) {
        viewModelScope.launch {
            // Clears the old result and acceptance first, so a stale verdict is not shown while
            // the new file is read.
            _form.update {
                it.copy(
                    result = null,
                    apkName = null,
                    reviewChecks = emptyList(),
                    verifying = true,
                    message = null,
                    success = false,
                )
            }
            try {
                val selected = withContext(Dispatchers.IO) {
                    val source = UploadSource.from(ctx.contentResolver, uri, "selected-file")
                    val verified = ApkVerifier(ctx).inspect(ctx.contentResolver, uri, source.name, source.size)
                    source to verified
                }
                // After a FAIL the result stays visible in the form, but the source and Uri are
                // nulled, so submit stops at its apkSource check.
                apkSource = selected.first.takeUnless { selected.second.state == CheckState.FAIL }
                apkUri = uri.takeUnless { selected.second.state == CheckState.FAIL }
                val apkLabel = selected.second.appName?.takeIf { it.isNotBlank() }
                val apkPackage = selected.second.packageName
                val apkIcon = selected.second.iconFile?.let(Uri::fromFile)
                // In update mode the name and package are kept. Otherwise the file's label
                // replaces the name. With no label, a name that came from an earlier file becomes
                // "", while a typed name stays.
                _form.update { current ->
                    val pairedUpdate = current.updatePackage != null
                    // An icon from the file is used for new drafts. In update mode it is used only
                    // when no icon is set or the current one came from a previous file, so a
                    // hand-picked icon (autoIcon false) survives.
                    val freshIcon = !pairedUpdate || current.iconUri == null || current.autoIcon
                    current.copy(
                        apkName = selected.first.name,
                        result = selected.second,
                        verifying = false,
                        name = if (pairedUpdate) current.name else apkLabel ?: (if (current.autoName) "" else current.name),
                        packageName = if (pairedUpdate) current.packageName else apkPackage ?: (if (current.autoPackage) "" else current.packageName),
                        iconUri = if (freshIcon) apkIcon ?: (if (current.autoIcon) null else current.iconUri) else current.iconUri,
                        // Jangan ganti identitas aplikasi yang sudah tayang oleh metadata draf.
                        autoName = !pairedUpdate && apkLabel != null,
                        autoPackage = pairedUpdate || apkPackage != null,
                        autoIcon = freshIcon && apkIcon != null,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _form.update { it.copy(verifying = false, message = "Gagal membaca file: ${e.message ?: "kesalahan tidak diketahui"}") }
            }
        }
    }

    private fun imageSource(uri: Uri, base: String): UploadSource {
        // file: URIs, such as icons from pickApk's Uri.fromFile, are treated as PNG. Other URIs
        // use the resolver's type, falling back to JPEG, and the extension comes from that type,
        // with jpg when none is known.
        val mime = if (uri.scheme == "file") "image/png" else ctx.contentResolver.getType(uri) ?: "image/jpeg"
        val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "jpg"
        return UploadSource.from(ctx.contentResolver, uri, forceName = "$base.$ext", fallbackMime = mime)
    }

    // Kirim pengajuan: unggah file, lalu kirim untuk review. Progres per file ditampilkan.
    fun submit(developerName: String, notify: Boolean) {
        // The form is read once here, so edits made while the upload runs do not reach the
        // payload.
        val form = _form.value
        val verification = form.result ?: return
        val apk = apkSource ?: return
        // A newly picked icon wins. With none, the existing icon URL must be non-blank or submit
        // returns. A null icon then means "reuse the existing URL".
        val icon = form.iconUri ?: if (form.existingIconUrl.isNullOrBlank()) return else null
        if (!canSubmit(form)) return
        if (!Net.isOnline(ctx)) {
            _form.update { it.copy(message = "Tidak ada internet. Sambungkan dulu, lalu coba lagi.") }
            return
        }
        viewModelScope.launch {
            _form.update { it.copy(submitting = true, progress = "Mengunggah APK…", message = null, success = false, reviewChecks = emptyList()) }
            try {
                // Limits are fetched fresh. If that fails, limits is null and the size and
                // screenshot checks below are skipped.
                val limits = try {
                    premiumRepo.status()
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    null
                }
                if (limits != null) {
                    _form.update { it.copy(premium = limits.premium, maxScreenshots = limits.maxScreenshots, maxBytes = limits.maxBytes) }
                    // The limit in the message is rounded down by integer division: 157286400 free
                    // bytes shows as 150 MB.
                    if (apk.size > limits.maxBytes) {
                        _form.update {
                            it.copy(
                                submitting = false,
                                progress = null,
                                success = false,
                                message = "File terlalu besar untuk akun gratis (maksimal ${limits.freeMaxBytes / (1024 * 1024)} MB). Pakai Premium untuk file sampai ${limits.premiumMaxBytes / (1024L * 1024L * 1024L)} GB.",
                            )
                        }
                        return@launch
                    }
                    if (form.screenshots.size > limits.maxScreenshots) {
                        _form.update {
                            it.copy(submitting = false, progress = null, success = false, message = "Akun ini hanya bisa menambah ${limits.maxScreenshots} screenshot.")
                        }
                        return@launch
                    }
                }
                val installId = settingsStore.installId()
                val (payload, result) = withContext(Dispatchers.IO) {
                    // The type depends only on the name's extension, case-insensitive, so
                    // "game.AAB" counts as aab and everything else as apk.
                    val fileType = if (apk.name.endsWith(".aab", ignoreCase = true)) "aab" else "apk"
                    var patchedFile: File? = null
                    try {
                        val selectedUri = apkUri
                        // The file is patched only when the user turned on the APK icon, picked an
                        // icon by hand, and chose a plain .apk with a known Uri. The patched file
                        // replaces the original as the upload and is remembered for deletion.
                        val uploadApk = if (
                            form.useApkIcon && icon != null && !form.autoIcon &&
                            fileType == "apk" && selectedUri != null
                        ) ApkIconPatcher(ctx).patch(selectedUri, icon) { message ->
                            _form.update { it.copy(progress = message) }
                        }.also { patchedFile = it }.let {
                            UploadSource.from(ctx.contentResolver, Uri.fromFile(it), forceName = "app-patched.apk", fallbackMime = "application/vnd.android.package-archive")
                        } else apk
                        // The progress callback can fire many times, so the form is updated only
                        // when the whole percent changes. For example, 512 of 2048 bytes gives 25,
                        // and a total of 0 gives 0.
                        var lastPct = -1
                        val apkUrl = repo.upload(uploadApk, installId, installId) { done, total ->
                            val pct = if (total > 0) (done * 100 / total).toInt() else 0
                            if (pct != lastPct) {
                                lastPct = pct; _form.update { it.copy(progress = "Mengunggah APK… $pct%") }
                            }
                        }
                        val iconUrl = if (icon != null) {
                            _form.update { it.copy(progress = "Mengunggah foto aplikasi…") }
                            repo.upload(imageSource(icon, "icon"), installId, installId)
                        } else {
                            // This non-null assertion holds because icon is null only when the
                            // check above found a non-blank existing URL.
                            form.existingIconUrl!!
                        }
                        // Existing screenshots take slots first, under the freshly fetched limit
                        // when there is one. With max 5, 3 existing and 4 new, 2 slots remain, and
                        // only the first 2 new shots are uploaded after the existing URLs.
                        val maxScreenshots = limits?.maxScreenshots ?: form.maxScreenshots
                        val remainingSlots = (maxScreenshots - form.existingScreenshots.size).coerceAtLeast(0)
                        val newScreenshots = form.screenshots.take(remainingSlots)
                        val shotUrls = form.existingScreenshots.take(maxScreenshots).toMutableList()
                        newScreenshots.forEachIndexed { i, uri ->
                            _form.update { it.copy(progress = "Mengunggah screenshot ${i + 1}/${newScreenshots.size}…") }
                            shotUrls += repo.upload(imageSource(uri, "screenshot${i + 1}"), installId, installId)
                        }
                        // The version comes from the local check of the file, not from the form.
                        // Release notes are sent only for updates, and the size is that of the
                        // uploaded, possibly patched, file.
                        val p = SubmitRepository.Payload(
                            name = form.name.trim(), packageName = form.packageName.trim(),
                            developer = developerName, category = form.category.trim(), description = form.description.trim(),
                            releaseNotes = if (form.updatePackage == null) "" else form.releaseNotes.trim(),
                            versionName = verification.versionName ?: "",
                            versionCode = verification.versionCode,
                            apkUrl = apkUrl, iconUrl = iconUrl, screenshotUrls = shotUrls,
                            sizeBytes = uploadApk.size,
                            fileType = fileType,
                        )
                        _form.update { it.copy(progress = "Mengirim pengajuan…") }
                        p to repo.submit(p, installId, installId)
                    } finally {
                        // Runs on success and on failure, so the patched copy never outlives the
                        // upload.
                        patchedFile?.delete()
                    }
                }
                // The server's states are mapped as "pass" to PASS and "warn" to WARNING; any
                // other string, including an unknown one, becomes FAIL.
                _form.update {
                    it.copy(
                        submitting = false, progress = null,
                        reviewChecks = result.checks.map { check ->
                            VerificationCheck(
                                check.title,
                                when (check.state) {
                                    "pass" -> CheckState.PASS
                                    "warn" -> CheckState.WARNING
                                    else -> CheckState.FAIL
                                },
                                check.detail,
                            )
                        },
                        message = result.message,
                        success = result.accepted,
                    )
                }
                // Only accepted submissions are added to PublishWatch, with the returned id and
                // the trimmed name.
                if (result.accepted) PublishWatch.add(ctx, result.id, payload.name)
                if (notify) {
                    if (result.accepted) Notifier.info(
                        ctx,
                        3001,
                        "Pengajuan terkirim",
                        "${payload.name} sudah terkirim dan sedang diperiksa. Kalau tidak ada masalah, aplikasinya akan tampil di toko.",
                    ) else Notifier.info(ctx, 3002, payload.name, result.message.take(120))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // DNS, timeout and connect failures get a fixed retry message. Other exceptions
                // show their own message or a generic fallback.
                val msg = when (e) {
                    is UnknownHostException, is SocketTimeoutException, is ConnectException -> "Koneksi terputus. Coba lagi nanti."
                    else -> e.message ?: "Pengajuan belum terkirim. Coba lagi."
                }
                _form.update { it.copy(submitting = false, progress = null, message = msg) }
            }
        }
    }
}

/*
 * Builds the client-side checklist for a submission form and decides whether the form may be sent.
 * buildChecklist reads the trimmed name and package, the parsed APK result, the owner state and
 * the icon and screenshot fields. It appends one VerificationCheck per rule in a fixed order.
 * canSubmit reruns it on every call and allows sending only when an APK result exists, no verify
 * or submit is in progress, and no entry is FAIL, so WARNING entries never block sending.
 */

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
                title = "Verifikasi pemilik",
                state = CheckState.PASS,
                detail = "Akun Anda tercatat sebagai pemilik ${f.updatePackage}.",
            )
            OwnerState.CHECKING -> VerificationCheck(
                title = "Verifikasi pemilik",
                state = CheckState.FAIL,
                detail = "Sedang memverifikasi…",
            )
            else -> VerificationCheck(
                title = "Verifikasi pemilik",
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
