/*
 * Plain holder for one legal document: title, date line, intro, sections.
 */
package com.game.play.ui

class LegalDoc(val title: String, val updated: String, val intro: String, val sections: List<LegalSection>)
