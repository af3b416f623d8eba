/*
 * Holds the app's Terms of Service and Privacy Policy as fixed Indonesian text, built from
 * LegalDoc and LegalSection values. Each document has a title, a shared last-updated line, an
 * intro and an ordered list of sections. Each section fills either its paragraphs list or its
 * bullets list, and the other keeps its empty default. The object's two properties are built once,
 * on first access, and the read-only lists from listOf are never changed afterward. Any change to
 * the wording, a new section or a new date has to be made by editing this file.
 */
package com.game.play.ui

/** In-app Terms of Service and Privacy Policy text. */
object LegalDocs {
    /**
     * UPDATED is passed to both documents, so they always show the same last-updated line. Section
     * 8 of each document tells the reader that the latest date is written above. That means this
     * constant must change whenever either text is edited, even if only one document changed.
     * Otherwise the shown date no longer matches the wording.
     */
    private const val UPDATED = "Terakhir diperbarui: 19 November 2026"

    /**
     * terms has eight sections. Only section 2 uses named bullets, and the rest pass paragraphs.
     * Section numbers live inside the title strings, not in list position, so inserting or
     * removing a section means renumbering the titles that follow by hand. Long sentences are
     * split across lines with +, which joins them into one string. Each piece before a + ends with
     * a space; dropping that space would fuse words, for example turning section 1 into
     * "memasangnya.Aplikasi".
     */
    val terms = LegalDoc(
        title = "Ketentuan Layanan",
        updated = UPDATED,
        intro = "Dengan memakai PorStore, Anda setuju mengikuti aturan di bawah ini.",
        sections = listOf(
            LegalSection(
                "1. Tentang PorStore",
                paragraphs = listOf(
                    "PorStore adalah toko aplikasi: pengembang mengirim aplikasi, pengguna memasangnya. " +
                        "Aplikasi yang tampil di sini belum tentu aman, legal, atau cocok dengan perangkat Anda sepenuhnya."
                )
            ),
            LegalSection(
                "2. Aturan untuk pengguna",
                bullets = listOf(
                    "Pakai layanan ini sesuai hukum yang berlaku.",
                    "Jangan menipu sistem, mengganggu layanan, atau mengakali pemeriksaan yang ada.",
                    "Jangan mengirim atau menyebarkan apa pun yang berisi malware atau niat merugikan orang lain.",
                    "Jangan menulis ancaman, ujaran kebencian, spam, tautan berbahaya, atau data pribadi/rahasia " +
                        "dalam konten apa pun yang Anda kirim lewat layanan ini."
                )
            ),
            LegalSection(
                "3. Aturan untuk pengembang",
                paragraphs = listOf(
                    "Kirim hanya aplikasi yang memang boleh Anda bagikan. Informasi yang Anda isi (nama, package, " +
                        "deskripsi, versi, dan sejenisnya) harus sesuai kenyataan. Aplikasi bisa ditolak atau dihapus " +
                        "kapan saja kalau melanggar aturan ini, berbahaya, menyesatkan, atau melanggar hak pihak lain. " +
                        "Anda bertanggung jawab penuh atas apa yang Anda kirim."
                )
            ),
            LegalSection(
                "4. Peninjauan",
                paragraphs = listOf(
                    "Setiap pengajuan ditinjau sebelum tampil di toko. Peninjauan ini tidak menjamin sebuah aplikasi " +
                        "sepenuhnya aman atau bebas masalah, dan sebuah pengajuan bisa ditolak tanpa kewajiban memberi " +
                        "penjelasan rinci."
                )
            ),
            LegalSection(
                "5. Hak atas konten",
                paragraphs = listOf(
                    "Anda bertanggung jawab atas hak kekayaan intelektual dari apa pun yang Anda kirim. Dengan mengirim, " +
                        "Anda mengizinkan PorStore menyimpan, memeriksa, menampilkan, dan membagikan konten itu seperlunya " +
                        "untuk menjalankan layanan."
                )
            ),
            LegalSection(
                "6. Layanan bisa berubah",
                paragraphs = listOf(
                    "Layanan bisa berubah, berhenti sementara, atau menghapus konten yang melanggar aturan. " +
                        "Tidak ada jaminan layanan selalu aktif atau semua versi aplikasi selalu tersedia."
                )
            ),
            LegalSection(
                "7. Batas tanggung jawab",
                paragraphs = listOf(
                    "Aplikasi dan layanan disediakan apa adanya. Keputusan memasang sebuah APK sepenuhnya ada di " +
                        "tangan Anda. Ketentuan ini tidak mengurangi hak yang dilindungi hukum yang berlaku bagi Anda."
                )
            ),
            LegalSection(
                "8. Perubahan dan laporan",
                paragraphs = listOf(
                    "Ketentuan ini bisa diperbarui dari waktu ke waktu; tanggal terbarunya tertulis di atas. " +
                        "Untuk melaporkan pelanggaran, hubungi pengelola lewat kontak resmi PorStore."
                )
            )
        )
    )

    /**
     * privacy follows the same shape as terms, with nine sections, all written as paragraphs. Its
     * sections make statements about what data is kept, where it is stored and how users can
     * change or delete it. These are plain strings tied to nothing else in code, so they stay
     * accurate only if someone edits them by hand whenever data handling changes. Section 8, like
     * the last section of terms, points back to the date at the top, which comes from UPDATED.
     */
    val privacy = LegalDoc(
        title = "Kebijakan Privasi",
        updated = UPDATED,
        intro = "Halaman ini menjelaskan aturan dasar PorStore dalam menangani data Anda.",
        sections = listOf(
            LegalSection(
                "1. Data yang kami simpan",
                paragraphs = listOf(
                    "Informasi profil yang Anda isi sendiri, konten yang Anda kirim lewat layanan ini " +
                        "(termasuk saat mengirim aplikasi), dan pengenal perangkat anonim yang dipakai " +
                        "untuk menjaga layanan berjalan wajar. Data profil tersimpan di perangkat Anda " +
                        "dan baru terkirim ke server saat dibutuhkan oleh suatu tindakan di layanan ini."
                )
            ),
            LegalSection(
                "2. Konten publik",
                paragraphs = listOf(
                    "Aplikasi yang sudah terbit dan konten apa pun yang Anda kirim secara terbuka bisa dilihat " +
                        "pengguna lain. Jangan pernah menuliskan data pribadi, rahasia, atau kata sandi di dalamnya."
                )
            ),
            LegalSection(
                "3. Penggunaan data",
                paragraphs = listOf(
                    "Data dipakai untuk menjalankan, meninjau, mengamankan, dan memelihara layanan. " +
                        "Kami tidak menjual data Anda ke pihak lain."
                )
            ),
            LegalSection(
                "4. Penyimpanan",
                paragraphs = listOf(
                    "Data disimpan lewat penyedia layanan cloud pihak ketiga yang kami pakai untuk menjalankan " +
                        "PorStore, selama dibutuhkan untuk menjalankan, mengamankan, dan memelihara layanan."
                )
            ),
            LegalSection(
                "5. Berbagi data",
                paragraphs = listOf(
                    "Data bisa diberikan kalau diwajibkan hukum atau untuk menangani penyalahgunaan layanan. " +
                        "Konten yang sudah terbit secara publik tentu terlihat oleh semua pengguna."
                )
            ),
            LegalSection(
                "6. Pilihan Anda",
                paragraphs = listOf(
                    "Data profil bisa diubah atau dihapus kapan saja di aplikasi. Untuk meminta koreksi atau " +
                        "penghapusan data lain di server, hubungi pengelola lewat kontak resmi PorStore. " +
                        "Permintaan bisa ditolak kalau bertentangan dengan kewajiban hukum atau keamanan."
                )
            ),
            LegalSection(
                "7. Anak-anak",
                paragraphs = listOf(
                    "Pengguna di bawah umur sebaiknya memakai PorStore bersama pendampingan orang tua atau wali, " +
                        "dan tidak membagikan data pribadi lewat layanan ini."
                )
            ),
            LegalSection(
                "8. Perubahan",
                paragraphs = listOf("Kebijakan ini bisa diperbarui dari waktu ke waktu; tanggal terbarunya tertulis di atas.")
            ),
            LegalSection(
                "9. Kontak",
                paragraphs = listOf(
                    "Untuk pertanyaan soal privasi, hubungi pengelola lewat kontak resmi PorStore. " +
                        "Jangan pernah mengirim kata sandi atau ID Perangkat Anda lewat konten publik mana pun."
                )
            )
        )
    )
}
