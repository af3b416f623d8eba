/*
 * Phases a DlState can report, which defaults to IDLE.
 */
package com.game.play.domain.model

enum class Phase { IDLE, DOWNLOADING, PERMISSION, INSTALLING, READY }
