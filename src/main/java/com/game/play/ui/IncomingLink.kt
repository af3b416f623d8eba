package com.game.play.ui

import com.game.play.domain.model.ShareLink

/** A parsed share link handed to the app UI. */
class IncomingLink(val parsed: ShareLink.Parsed)
