/*
 * One titled section of a legal document, holding paragraphs, bullets, or both.
 */
package com.game.play.ui

class LegalSection(val title: String, val paragraphs: List<String> = emptyList(), val bullets: List<String> = emptyList())
