/*
 * Test helper: puts a real APK into the StoreBackend stand-in the way a developer does, through the
 * app's StoreApi (upload, then submit with a developer key). The submission goes live at the next
 * catalogue read (the backend's review scan). Needs the `porstore.backend` property set.
 */
package com.game.play

import com.game.play.data.api.StoreApi
import java.io.File
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

object TestStore {
    /** Unggah berkas; kembalikan alamat unduhannya. */
    fun upload(file: File): String =
        JSONObject(StoreApi().postStream("api/upload-file", file.name, "application/octet-stream", file.asRequestBody()).body).getString("url")

    /** Ajukan [apk]; kembalikan id katalog dari balasan 201. */
    fun submit(apk: File, name: String, pkg: String, versionCode: Long, versionName: String): String {
        val meta = JSONObject().put("name", name).put("packageName", pkg).put("versionCode", versionCode)
            .put("versionName", versionName).put("apkUrl", upload(apk)).put("iconUrl", "https://img.example/i.png").put("fileType", "apk")
        val res = StoreApi().post("api/submit", meta.toString(), mapOf("X-Dev-Key" to "dev-test"))
        check(res.code == 201) { res.body }
        return JSONObject(res.body).getString("id")
    }
}
