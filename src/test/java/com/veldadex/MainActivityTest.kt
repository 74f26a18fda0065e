/*
 * Starts the app as the manifest launches it, against a MockWebServer that plays the panel, and
 * checks the screen, the stored files, the preferences and the recorded requests. Each test seeds
 * the "wjplayer" preferences and the videos directory, installs a dispatcher through panel() and
 * launches. It then uses until to drain the main looper until the screen reaches the expected
 * state. The dispatcher answers the poll path with fixed JSON and serves every other path as video
 * bytes, recording the last Range header and the directory listing at each poll. tearDown destroys
 * the activity and shuts the server down.
 */
package com.veldadex

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.VideoView
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The app as the manifest starts it, against a fake panel; each case happens on the first poll. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Tests write server_url and kit_json here directly to set the state the app starts from.
     */
    private val prefs = ctx.getSharedPreferences("wjplayer", Context.MODE_PRIVATE)
    private val videoDir = File(ctx.filesDir, "videos").apply { mkdirs() }
    private val server = MockWebServer()
    /**
     * The bytes repeat every 251, so appending at an offset that is off by anything other than a
     * multiple of 251 makes the file differ from a.
     */
    private val a = ByteArray(700_000) { (it % 251).toByte() }
    private val b = "segundo".toByteArray()
    /**
     * Range header of the last file request served, or null if it had none.
     */
    private var range: String? = null
    /**
     * Names in the videos directory at the moment the last poll was answered.
     */
    private var filesAtPoll: List<String>? = null
    private var app: ActivityController<Activity>? = null

    @After fun tearDown() { app?.destroy(); server.shutdown() }

    /**
     * Lowercase hex of the SHA-256 digest, 64 characters.
     */
    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    /**
     * The sha parameter lets a test announce a hash that does not match the bytes served.
     */
    private fun video(id: String, bytes: ByteArray, sha: String = sha(bytes)) =
        """{"id":"$id","name":"Vídeo $id","url":"${server.url("/$id.mp4")}","size":${bytes.size},"sha256":"$sha"}"""
    /**
     * extra is inserted after the videos array inside the same object, so it has to start with a
     * comma.
     */
    private fun paired(videos: String, extra: String = "") =
        """{"paired":true,"tablet":{"name":"Sala 1"},"kitVersion":1,"videos":[$videos]$extra}"""

    /** Poll answers with [poll]; the video files are served, a Range header resumed with a 206 (416 from the end). */
    private fun panel(poll: String) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path == "/api/device/poll") {
                    filesAtPoll = videoDir.list()!!.toList()
                    return MockResponse().setBody(poll)
                }
                // Any path other than /a.mp4 gets b.
                val bytes = if (request.path == "/a.mp4") a else b
                range = request.getHeader("Range")
                // "bytes=300000-" gives 300000; no header gives 0.
                val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                // Nothing is left past the end: a part file holding all 7 bytes of b asks for
                // bytes=7- and gets 416.
                if (from == bytes.size) return MockResponse().setResponseCode(416)
                return MockResponse().setResponseCode(if (from > 0) 206 else 200)
                    .setBody(Buffer().write(bytes, from, bytes.size - from))
            }
        }
    }

    private fun launch(url: String = server.url("").toString().trimEnd('/')): Activity {
        // commit() writes synchronously, so onCreate already reads this address.
        prefs.edit().putString("server_url", url).commit()
        val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().also { app = it }.get()
    }

    /**
     * The looper is drained before each check so posted callbacks run; past the deadline check
     * throws IllegalStateException with "timeout".
     */
    private fun until(seconds: Int = 10, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ok()) return
            check(System.currentTimeMillis() < end) { "timeout" }
            Thread.sleep(20)
        }
    }

    private fun storeKit() {
        File(videoDir, "a.mp4").writeBytes(a); File(videoDir, "b.mp4").writeBytes(b)
        prefs.edit().putString("kit_json", """{"version":1,"videos":[${video("a", a)},${video("b", b)}]}""").commit()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    /**
     * The path is returned only while the view reports playing, otherwise null.
     */
    private fun Activity.playing() = findViewById<VideoView>(R.id.video)!!.let { if (it.isPlaying) shadowOf(it).videoPath else null }

    @Test fun unpairedShowsCodeAndReportsStatus() {
        panel("""{"paired":false,"code":"482913"}""")
        val act = launch()
        until { act.text(R.id.code) == "482913" }
        val req = server.takeRequest()
        assertEquals("POST", req.method)
        // 36 is the length of a UUID's canonical string form, and 64 that of 32 bytes written in
        // hex.
        assertEquals(36, req.getHeader("X-Device-Id")!!.length)
        assertEquals(64, req.getHeader("X-Device-Key")!!.length)
        val status = JSONObject(req.body.readUtf8())
        assertEquals("3.1.0", status.getString("appVersion"))
        // With no kit stored the status reports -1.
        assertEquals(-1, status.getInt("kitVersion"))
        assertEquals("idle", status.getJSONObject("sync").getString("state"))
        for (k in listOf("model", "battery", "charging", "autoStart", "freeBytes", "currentVideoId", "captionVersion")) assertTrue(k, status.has(k))
    }

    @Test fun pairedKitIsDownloadedAppliedAndPlayedInLoop() {
        panel(paired("${video("a", a)},${video("b", b)}"))
        val act = launch()
        until { act.text(R.id.caption) == "Vídeo a" }
        assertArrayEquals(a, File(videoDir, "a.mp4").readBytes())
        assertArrayEquals(b, File(videoDir, "b.mp4").readBytes())
        assertEquals(1, JSONObject(prefs.getString("kit_json", null)!!).getInt("version"))
        assertEquals(File(videoDir, "a.mp4").path, act.playing())
        // The shadow view never ends a clip, so the test calls the completion listener itself.
        val done = shadowOf(act.findViewById<VideoView>(R.id.video)!!).onCompletionListener
        done.onCompletion(null)
        assertEquals("Vídeo b", act.text(R.id.caption))
        // The second completion wraps past b back to a.
        done.onCompletion(null)
        assertEquals(File(videoDir, "a.mp4").path, act.playing())
        assertTrue(act.text(R.id.status).startsWith("Sala 1"))
    }

    @Test fun storedKitPlaysOfflineAfterRelaunch() {
        storeKit()
        // The address is kept and the server closed, so every poll fails to connect.
        val url = server.url("/").toString(); server.shutdown()
        val act = launch(url)
        // Checked without until: the stored kit already plays from onCreate.
        assertEquals("Vídeo a", act.text(R.id.caption))
        until { act.text(R.id.status) == "Sem conexão com o servidor" }
        assertEquals(File(videoDir, "a.mp4").path, act.playing())
    }

    @Test fun newCaptionStyleIsAppliedAndKept() {
        // No videos; extra carries captionVersion 2 and the style.
        panel(paired("", ""","captionVersion":2,"caption":{"size":20,"dist":40,"track":0.2,"align":"right","shadow":false}"""))
        var caption = launch().findViewById<TextView>(R.id.caption)!!
        until { caption.letterSpacing == 0.2f }
        // The activity is destroyed and launched again, so the checks below read the style as
        // stored, not as received.
        app!!.destroy(); app = null
        caption = launch().findViewById(R.id.caption)!!
        assertEquals(0.2f, caption.letterSpacing)
        assertEquals(Gravity.RIGHT, caption.gravity and Gravity.HORIZONTAL_GRAVITY_MASK)
        assertEquals(0f, caption.shadowRadius)
        assertEquals(View.VISIBLE, caption.visibility)
        assertEquals(40, (caption.layoutParams as FrameLayout.LayoutParams).bottomMargin)
        // Size 20 is in sp, so the view holds 20 times the scaled density in pixels.
        assertEquals(20f * ctx.resources.displayMetrics.scaledDensity, caption.textSize)
    }

    @Test fun unpairedAnswerWipesStoredKit() {
        storeKit()
        panel("""{"paired":false,"code":"111222"}""")
        val act = launch()
        // Waits for both, since the code can show before the files are gone.
        until { act.text(R.id.code) == "111222" && videoDir.list()!!.isEmpty() }
        assertNull(prefs.getString("kit_json", null))
        assertNull(act.playing())
    }

    @Test fun serverFieldSavesTrimmedAddressForNextPoll() {
        panel("""{"paired":false,"code":"1"}""")
        val act = launch()
        val next = MockWebServer()
        next.dispatcher = server.dispatcher
        act.findViewById<EditText>(R.id.server)!!.setText("  ${next.url("/")}  ")
        act.findViewById<View>(R.id.save)!!.performClick()
        assertEquals(next.url("/").toString().trimEnd('/'), act.text(R.id.server))
        // A request reaching the new server within 10 seconds shows the saved address is the one
        // polled.
        assertNotNull(next.takeRequest(10, TimeUnit.SECONDS))
        next.shutdown()
    }

    @Test fun wrongHashIsReportedAndNoFileKept() {
        // a is announced with b's hash, so the download can never verify.
        panel(paired(video("a", a, sha(b))))
        launch()
        // Takes up to 10 requests, each waited for up to 30 seconds; a null on timeout ends the
        // sequence. It is lazy, so elementAt(1) reads only until the second poll, whose status
        // carries the result of the first download.
        val polls = generateSequence { server.takeRequest(30, TimeUnit.SECONDS) }.take(10).filter { it.path == "/api/device/poll" }
        val second = JSONObject(polls.elementAt(1).body.readUtf8()).getJSONObject("sync")
        assertEquals("error", second.getString("state"))
        assertEquals("Arquivo corrompido: Vídeo a", second.getString("error"))
        // The directory was empty, with neither the video nor a part file, when the last poll was
        // answered.
        assertEquals(emptyList<String>(), filesAtPoll)
    }

    @Test fun partFileIsResumedWithRangeAndFullPartFetchedAgain() {
        // a's part holds its first 300 000 bytes and is resumed with a 206 for the other 400 000;
        // b's part already holds all 7 bytes, so its resume gets a 416.
        File(videoDir, "a.mp4.part").writeBytes(a.copyOf(300_000)); File(videoDir, "b.mp4.part").writeBytes(b)
        panel(paired("${video("b", b)},${video("a", a)}"))
        val act = launch()
        until { act.text(R.id.caption) == "Vídeo b" }
        // Holds only if a's resume at 300 000 is the last file request served.
        assertEquals("bytes=300000-", range)
        assertArrayEquals(a, File(videoDir, "a.mp4").readBytes())
        assertArrayEquals(b, File(videoDir, "b.mp4").readBytes())
    }
}
