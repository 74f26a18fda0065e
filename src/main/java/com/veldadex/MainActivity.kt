/*
 * Plays a kit's videos one after another in a loop inside the VideoView, with the current video's
 * name as a caption styled by a CaptionStyle, and shows the pairing code and a status line.
 * SyncManager is built in onCreate with this activity as its Listener and reports back through
 * onUnpaired, onPaired, onKitReady, onCaption and onOffline. The activity in turn reads videoDir
 * from it and writes currentVideoId into it. The saved caption style and any locally stored kit
 * are applied before sync.start(), so a stored kit plays before any network answer, and onDestroy
 * stops the sync.
 */
package com.veldadex

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.VideoView

import java.io.File

/**
 * Tela do player: toca o kit em loop com a legenda por cima e mostra o código de pareamento e o status.
 */
class MainActivity : Activity(), SyncManager.Listener {

    private lateinit var sync: SyncManager
    private lateinit var video: VideoView
    private lateinit var caption: TextView
    private lateinit var code: TextView
    private lateinit var status: TextView
    /**
     * Null means there is nothing to loop, and playAt then returns at once.
     */
    private var playing: Kit? = null
    /**
     * Position in playing.videos of the clip on screen; the completion listener advances from it.
     */
    private var index = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        video = findViewById<VideoView>(R.id.video)!!; caption = findViewById<TextView>(R.id.caption)!!
        code = findViewById<TextView>(R.id.code)!!; status = findViewById<TextView>(R.id.status)!!
        sync = SyncManager(this, this)
        val server = findViewById<EditText>(R.id.server)!!
        server.setText(sync.serverUrl)
        findViewById<Button>(R.id.save)!!.setOnClickListener {
            sync.serverUrl = server.text.toString()
            // The field is refilled from the property after the set, so it shows whatever form the
            // setter stored.
            server.setText(sync.serverUrl)
        }
        // Each finished clip starts the next one; playAt wraps past the end.
        video.setOnCompletionListener { playAt(index + 1) }
        onCaption(sync.loadCaption())
        // Null when no kit is stored, and the screen then waits for the sync.
        sync.loadLocalKit()?.let { play(it) }
        sync.start()
    }

    override fun onDestroy() { sync.stop(); super.onDestroy() }

    // --- Reprodução em loop ---

    private fun play(kit: Kit) { playing = kit; playAt(0) }

    private fun playAt(i: Int) {
        val kit = playing ?: return
        // An empty kit stops playback here, which also keeps the modulo below from dividing by
        // zero.
        if (kit.videos.isEmpty()) { stopPlayback(); return }
        // Wraps the position: with 2 videos, the completion at index 1 calls playAt(2), and 2 % 2
        // = 0 goes back to the first clip.
        index = i % kit.videos.size
        val v = kit.videos[index]
        // Tells SyncManager which clip is on screen; stopPlayback sets it back to null.
        sync.currentVideoId = v.id
        caption.text = v.name
        video.setVideoPath(File(sync.videoDir, v.fileName).path)
        video.start()
    }

    private fun stopPlayback() {
        video.stopPlayback(); sync.currentVideoId = null; caption.text = ""
    }

    // --- SyncManager.Listener ---

    override fun onUnpaired(code: String) {
        // playing is cleared first, so a completion callback that arrives later hits the null
        // check in playAt and does nothing.
        playing = null; stopPlayback()
        this.code.text = code
        status.text = "Digite este código no painel"
    }

    override fun onPaired(tabletName: String, syncState: String, progress: Int, error: String?) {
        code.text = ""
        status.text = "$tabletName · $syncState $progress%" + (error?.let { " · $it" } ?: "")
    }

    /**
     * The kit is marked applied through the sync before its first clip starts.
     */
    override fun onKitReady(kit: Kit) { sync.markApplied(kit); play(kit) }

    override fun onCaption(style: CaptionStyle) {
        caption.visibility = if (style.on) View.VISIBLE else View.GONE
        // TextView.setTextSize(float) takes sp, so the pixel size is size times the scaled
        // density.
        caption.textSize = style.size
        caption.letterSpacing = style.track
        caption.gravity = when (style.align) {
            "left" -> Gravity.LEFT
            "right" -> Gravity.RIGHT
            else -> Gravity.CENTER_HORIZONTAL
        }
        // A radius of 0 removes any shadow set earlier.
        if (style.shadow) caption.setShadowLayer(4f, 2f, 2f, Color.BLACK) else caption.setShadowLayer(0f, 0f, 0f, 0)
        (caption.layoutParams as FrameLayout.LayoutParams).bottomMargin = style.dist.toInt()
        // Changing a field of the existing layout params does not trigger a layout by itself, so
        // one is requested here.
        caption.requestLayout()
    }

    override fun onOffline(message: String) { status.text = message }
}
