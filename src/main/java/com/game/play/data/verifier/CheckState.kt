package com.game.play.data.verifier

/** Status satu pemeriksaan: aman, peringatan, atau gagal. */
enum class CheckState { PASS, WARNING, FAIL }
