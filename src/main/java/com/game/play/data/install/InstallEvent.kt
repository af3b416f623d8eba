package com.game.play.data.install

/** Hasil akhir sesi pemasangan atau penghapusan. */
data class InstallEvent(
    val appId: String,
    val success: Boolean,
    val aborted: Boolean,
    val uninstall: Boolean,
    val message: String,
)
