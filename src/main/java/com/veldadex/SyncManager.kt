/*
 * Pairs this device with the web panel and keeps its video kit in sync. A single-thread scheduler
 * repeatedly POSTs a status report, with the device id and key as headers, to the server's poll
 * endpoint. It then acts on the reply: it clears local data when unpaired, stores a new caption
 * style, or queues a kit download. A second single thread downloads the videos with resume and
 * SHA-256 checks and also deletes stale files, so file work never overlaps. The two threads and
 * the main thread share the volatile fields below, and every listener callback is posted to the
 * main looper.
 */
package com.veldadex

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * Comunica com o painel web: emparelhamento, polling, status e download dos vídeos.
 */
class SyncManager(private val ctx: Context, private val listener: Listener) {

    /**
     * Every callback is posted through the main-looper handler, so implementations run on the UI
     * thread and never on the poll or download threads.
     */
    interface Listener {
        fun onUnpaired(code: String)
        fun onPaired(tabletName: String, syncState: String, progress: Int, error: String?)
        fun onKitReady(kit: Kit)          // vídeos baixados e verificados
        fun onCaption(style: CaptionStyle)
        fun onOffline(message: String)    // falha de rede / erro genérico
    }

    private val main = Handler(Looper.getMainLooper())
    private val pollExec = Executors.newSingleThreadScheduledExecutor()
    /**
     * Downloads, cleanupFiles and clearLocal all run on this one thread, so files are never
     * deleted while a download is writing them.
     */
    private val dlExec = Executors.newSingleThreadExecutor()
    private val prefs = ctx.getSharedPreferences("wjplayer", Context.MODE_PRIVATE)
    private val deviceId: String
    private val deviceKey: String

    val videoDir: File = File(ctx.filesDir, "videos").apply { mkdirs() }

    @Volatile private var stopped = false
    @Volatile private var paired = false
    @Volatile private var appliedKit: Kit? = null     // kit realmente tocando
    @Volatile private var latestKit: Kit? = null      // último kit recebido do servidor
    /**
     * Starts at -1 on each launch, so a kit is only treated as ready after a download succeeds in
     * this process.
     */
    @Volatile private var readyVersion = -1           // último kit baixado com sucesso
    /**
     * Holds the version being fetched, so pollOnce does not queue the same kit twice; it is reset
     * to -1 when download ends.
     */
    @Volatile private var downloadingVersion = -1
    @Volatile private var captionVersion = -1
    @Volatile private var syncState = "idle"
    @Volatile private var progress = 0
    @Volatile private var syncError: String? = null
    @Volatile var currentVideoId: String? = null      // relatado no status

    init {
        appliedKit = loadLocalKit()
        readyVersion = -1
        captionVersion = prefs.getInt("caption_version", -1)
        var id = prefs.getString("device_id", null)
        // The id and key are created once and then reused from preferences on every launch.
        if (id == null) { id = UUID.randomUUID().toString(); prefs.edit().putString("device_id", id).apply() }
        deviceId = id
        var key = prefs.getString("device_key", null)
        // Each UUID string has 36 characters, 4 of them dashes, so the key ends up as 64 hex
        // characters.
        if (key == null) { key = (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", ""); prefs.edit().putString("device_key", key).apply() }
        deviceKey = key
    }

    /**
     * The setter trims spaces and every trailing '/', so a value ending in "/" still gives a
     * single slash in "$serverUrl/api/device/poll".
     */
    var serverUrl: String
        get() = prefs.getString("server_url", null) ?: BuildConfig.SERVER_URL
        set(v) { prefs.edit().putString("server_url", v.trim().trimEnd('/')).apply() }

    /**
     * Runs one loop; loop reschedules itself after every poll until stopped is set.
     */
    fun start() { pollExec.execute { loop() } }
    /**
     * The stopped flag ends the loop and the per-video download check, and shutdownNow interrupts
     * work already running.
     */
    fun stop() { stopped = true; pollExec.shutdownNow(); dlExec.shutdownNow() }

    // --- Persistência local (funciona mesmo offline) ---

    fun loadLocalKit(): Kit? = try {
        val s = prefs.getString("kit_json", null)
        // Any parse error, and any IOException from videoFile for a bad name, lands in the catch
        // and yields null. A kit with no videos passes the check below.
        val k = if (s == null) null else Kit.fromJson(JSONObject(s))
        // Descarta o kit se algum arquivo sumiu ou ficou incompleto (tamanho errado).
        if (k != null && k.videos.all { videoFile(it.fileName).length() == it.size }) k else null
    } catch (e: Exception) { null }

    fun loadCaption(): CaptionStyle = try {
        prefs.getString("caption_json", null)?.let { CaptionStyle.fromJson(JSONObject(it)) } ?: CaptionStyle()
    } catch (e: Exception) { CaptionStyle() }

    /** Persiste o kit aplicado e agenda a limpeza dos arquivos que não são mais usados. */
    fun markApplied(kit: Kit) {
        appliedKit = kit
        prefs.edit().putString("kit_json", kit.toJson().toString()).apply()
        // Cleanup runs after appliedKit is set, so the new kit's files are in the keep set.
        dlExec.execute { cleanupFiles() }
    }

    private fun cleanupFiles() {
        // Mantém os arquivos do kit aplicado, do mais novo recebido e partes em download.
        val keep = HashSet<String>()
        appliedKit?.videos?.forEach { keep.add(it.fileName) }
        // Only files of the latest server kit keep their ".part" files, so a partial download of
        // that kit can resume. If both kits are null, every file is deleted.
        latestKit?.videos?.forEach { keep.add(it.fileName); keep.add(it.fileName + ".part") }
        videoDir.listFiles()?.forEach { if (it.name !in keep) it.delete() }
    }

    private fun clearLocal() {
        // Resetting readyVersion makes a later pairing download its kit again.
        appliedKit = null; latestKit = null; readyVersion = -1
        prefs.edit().remove("kit_json").apply()
        dlExec.execute { videoDir.listFiles()?.forEach { it.delete() } }
    }

    // --- Loop de polling ---

    private fun loop() {
        if (stopped) return
        // An IOException counts as a lost connection; other failures, such as a non-200 reply or
        // missing JSON keys, show their message.
        try { pollOnce() } catch (e: Exception) {
            val msg = if (e is IOException) "Sem conexão com o servidor" else "Erro: ${e.message}"
            main.post { listener.onOffline(msg) }
        }
        // Delays are 5 s while unpaired, 15 s while downloading and 60 s otherwise, including
        // after an error.
        val delay = when {
            !paired -> 5_000L                       // procurando novo vínculo
            syncState == "downloading" -> 15_000L
            else -> 60_000L
        }
        if (!stopped) pollExec.schedule({ loop() }, delay, TimeUnit.MILLISECONDS)
    }

    private fun statusBody(): JSONObject {
        // A null receiver only reads the sticky battery broadcast without registering anything.
        val batIntent = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = batIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        val charging = (batIntent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
        val autoStart = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(ctx)
        return JSONObject()
            .put("model", Build.MODEL).put("appVersion", BuildConfig.VERSION_NAME)
            .put("battery", if (level >= 0) level * 100 / scale else JSONObject.NULL)
            .put("charging", charging).put("autoStart", autoStart)
            .put("freeBytes", videoDir.usableSpace).put("currentVideoId", currentVideoId ?: JSONObject.NULL)
            .put("kitVersion", appliedKit?.version ?: -1).put("captionVersion", captionVersion)
            .put("sync", JSONObject().put("state", syncState).put("progress", progress).put("error", syncError ?: JSONObject.NULL))
    }

    private fun pollOnce() {
        val conn = URL("$serverUrl/api/device/poll").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"; conn.connectTimeout = 15_000; conn.readTimeout = 20_000
        conn.doOutput = true; conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("X-Device-Id", deviceId); conn.setRequestProperty("X-Device-Key", deviceKey)
        try {
            conn.outputStream.use { it.write(statusBody().toString().toByteArray()) }
            // This IllegalStateException is not an IOException, so loop reports it as "Erro: ..."
            // rather than as no connection.
            if (conn.responseCode != 200) throw IllegalStateException("servidor respondeu ${conn.responseCode}")
            val res = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })

            if (!res.optBoolean("paired")) {
                // A kit still on disk counts as having been paired, so a device restarted after
                // being unlinked also wipes its videos.
                val wasPaired = paired || appliedKit != null
                paired = false
                if (wasPaired) clearLocal()
                val code = res.optString("code")
                main.post { listener.onUnpaired(code) }
                return
            }
            paired = true

            val cv = res.optInt("captionVersion", -1)
            // The style is stored and shown only when the version changed and the reply carries a
            // caption, so repeated polls do not reapply it.
            if (cv != captionVersion && res.has("caption")) {
                val style = CaptionStyle.fromJson(res.getJSONObject("caption"))
                prefs.edit().putString("caption_json", style.toJson().toString()).putInt("caption_version", cv).apply()
                captionVersion = cv
                main.post { listener.onCaption(style) }
            }

            val arr = res.getJSONArray("videos")
            val version = res.optInt("kitVersion", 0)
            val items = (0 until arr.length()).map { VideoItem.fromJson(arr.getJSONObject(it)) }
            val kit = Kit(version, items)
            latestKit = kit

            // With kit 3 applied, a reply of version 4 starts a download; later polls during it
            // see downloadingVersion 4 and skip. After a failure downloadingVersion is back to -1,
            // so the next poll retries.
            if (kit.version != appliedKit?.version && kit.version != readyVersion && kit.version != downloadingVersion) {
                downloadingVersion = kit.version
                syncState = "downloading"; progress = 0; syncError = null
                dlExec.execute { download(kit) }
            }

            val tabletName = res.optJSONObject("tablet")?.optString("name") ?: ""
            // Snapshot the fields now so the main thread gets this poll's values even if the
            // download thread changes them meanwhile.
            val st = syncState; val pr = progress; val err = syncError
            main.post { listener.onPaired(tabletName, st, pr, err) }
        } finally {
            conn.disconnect()
        }
    }

    // --- Download (com hash SHA-256 e retomada por Range) ---

    private fun download(kit: Kit) {
        try {
            // The floor of 1 avoids a division by zero when the kit is empty or all sizes are
            // zero.
            val total = kit.videos.sumOf { it.size }.coerceAtLeast(1)
            val alreadyDone = kit.videos.filter { videoFile(it.fileName).length() == it.size }.sumOf { it.size }
            val reserve = 200L * 1024 * 1024
            // It needs the bytes still missing plus a 200 MiB reserve; files already complete are
            // not counted.
            if (videoDir.usableSpace < (total - alreadyDone) + reserve) throw IOException("Espaço insuficiente no tablet")

            var done = alreadyDone
            for (v in kit.videos) {
                if (stopped) return
                val finalFile = videoFile(v.fileName)
                if (finalFile.length() == v.size) continue
                // base is captured per file because done changes; with total 1000 MB, base 400 MB
                // and 100 MB fetched, progress is 50.
                val base = done
                fetch(v, finalFile) { bytes ->
                    progress = ((base + bytes) * 100 / total).toInt()
                }
                done += v.size
            }
            readyVersion = kit.version
            syncState = "idle"; progress = 100; syncError = null
            main.post { listener.onKitReady(kit) }
        } catch (e: Exception) {
            // The error is kept for the next status body and onPaired call; onKitReady is not
            // called.
            syncState = "error"; syncError = e.message ?: e.javaClass.simpleName
        } finally {
            // This runs even on the early return after stop, so a later poll can queue the kit
            // again.
            downloadingVersion = -1
        }
    }

    private fun fetch(v: VideoItem, dest: File, onBytes: (Long) -> Unit) {
        val part = File(dest.path + ".part")
        var start = if (part.exists()) part.length() else 0L
        // A part file at or past the expected size cannot be resumed (a range from its end gets
        // 416), so it is discarded and the download restarts from byte zero.
        if (start >= v.size) { part.delete(); start = 0L }
        val conn = URL(v.url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000; conn.readTimeout = 30_000
        // Resumes from the end of the part file; the server's reply code decides whether that is
        // honoured.
        if (start > 0) conn.setRequestProperty("Range", "bytes=$start-")
        try {
            val append = when (conn.responseCode) {
                206 -> true                                   // servidor aceitou a retomada
                // A 200 carries the whole file, so the part file is overwritten and counting
                // restarts at zero.
                200 -> { start = 0L; false }                  // reinicia do zero
                else -> throw IOException("Falha ao baixar ${v.name} (${conn.responseCode})")
            }
            conn.inputStream.use { input ->
                FileOutputStream(part, append).use { out ->
                    val buf = ByteArray(65536); var total = start; var lastReport = 0L
                    while (true) {
                        val n = input.read(buf); if (n < 0) break
                        out.write(buf, 0, n); total += n
                        // Progress is reported after each further 512 KiB or more; total includes
                        // the resumed bytes, matching base in download.
                        if (total - lastReport > 512 * 1024) { onBytes(total); lastReport = total }
                    }
                }
            }
            // A short file keeps its part for a later resume, while a hash mismatch deletes it so
            // the next attempt starts fresh.
            if (part.length() != v.size) throw IOException("Download incompleto de ${v.name}")
            if (!sha256(part).equals(v.sha256, ignoreCase = true)) { part.delete(); throw IOException("Arquivo corrompido: ${v.name}") }
            if (!part.renameTo(dest)) throw IOException("Não foi possível salvar ${v.name}")
        } finally {
            conn.disconnect()
        }
    }

    private fun videoFile(name: String): File {
        val f = File(videoDir, name)
        val base = videoDir.canonicalFile
        // Rejects names that resolve outside videoDir, such as ones containing "..", by throwing
        // an IOException that aborts the caller.
        if (!f.canonicalPath.startsWith(base.path + File.separator)) throw IOException("Nome de arquivo inválido: $name")
        return f
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { inp -> val buf = ByteArray(256 * 1024); while (true) { val n = inp.read(buf); if (n < 0) break; md.update(buf, 0, n) } }
        // Produces lowercase hex; the comparison in fetch ignores case.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
