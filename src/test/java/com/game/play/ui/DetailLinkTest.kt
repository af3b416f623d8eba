/*
 * An incoming link that carries an app id opens that app's detail screen.
 */
package com.game.play.ui

import android.content.Intent
import android.net.Uri
import com.game.play.AppTest
import com.game.play.MainActivity
import org.junit.Test

class DetailLinkTest : AppTest() {
    @Test fun appIdLinkOpensDetail() = launch(Intent(app, MainActivity::class.java)
        .setAction(Intent.ACTION_VIEW).setData(Uri.parse("https://share-app.example/app?id=balap-becak")), wait = "Kayuh becak secepatnya")
}
