/*
 * Runs the app under Robolectric for a set number of wall-clock seconds and prints each change in
 * what the screen shows, tagged with the elapsed second. It fakes a battery broadcast, launches
 * the launcher activity and, when a panel address is given, types it into the server field and
 * presses save. It then loops: it drains the main looper, ends the playing clip every 10 seconds,
 * and can destroy and relaunch the activity once. Each pass takes a snapshot of the screen and
 * prints only the fields that differ from the previous one.
 */
package com.veldadex

import android.app.Activity
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.VideoView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The app run as a device on its host (not a test):
 * mvn -B -q test -Dtest=DeviceRun -Dpanel=http://127.0.0.1:PORT -Dseconds=S [-Drestart=R]
 */
@RunWith(RobolectricTestRunner::class)
class DeviceRun {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * The activity class comes from the manifest's launch intent, and setup() takes it through
     * create, start and resume.
     */
    private fun launch(): ActivityController<Activity> {
        val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
    }

    /**
     * A linkedMapOf keeps the keys in a fixed order, so changes are printed in the same order on
     * every pass; gravity is masked to its horizontal bits so vertical gravity never shows as a
     * change.
     */
    private fun screen(a: Activity): Map<String, String> {
        val caption = a.findViewById<TextView>(R.id.caption)!!
        val style = "visível=${caption.visibility == View.VISIBLE} tamanho=${caption.textSize}px " +
            "espaçamento=${caption.letterSpacing} gravidade=${caption.gravity and Gravity.HORIZONTAL_GRAVITY_MASK} sombra=${caption.shadowRadius > 0} " +
            "distância=${(caption.layoutParams as FrameLayout.LayoutParams).bottomMargin}"
        return linkedMapOf("código" to a.findViewById<TextView>(R.id.code)!!.text.toString(),
            "status" to a.findViewById<TextView>(R.id.status)!!.text.toString(),
            "legenda" to caption.text.toString(), "estilo" to style,
            "vídeo" to a.findViewById<VideoView>(R.id.video)!!.let { if (it.isPlaying) shadowOf(it).videoPath else "nenhum" })
    }

    @Test fun run() {
        // A sticky broadcast at level 80 of 100, plugged into AC, so any read of the sticky
        // battery intent finds these values.
        ctx.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC))
        val seconds = System.getProperty("seconds", "60").toInt()
        val restart = System.getProperty("restart")?.toInt()
        var app = launch()
        val panel = System.getProperty("panel")
        if (panel != null) {
            app.get().findViewById<EditText>(R.id.server)!!.setText(panel)
            app.get().findViewById<View>(R.id.save)!!.performClick()
        }
        val t0 = System.currentTimeMillis()
        var shown = mapOf<String, String>()
        var lastEnd = 0L; var restarted = false
        while (true) {
            val s = (System.currentTimeMillis() - t0) / 1000
            if (s >= seconds) break
            // The restart fires once, on the first pass at or after R seconds; clearing shown
            // makes every field print again for the new activity.
            if (restart != null && !restarted && s >= restart) {
                println("[${s}s] reinício"); restarted = true
                app.pause().stop().destroy(); app = launch(); shown = mapOf()
            }
            // Runs the main-thread work posted since the last pass, such as listener callbacks
            // from the sync.
            shadowOf(Looper.getMainLooper()).idle()
            val video = app.get().findViewById<VideoView>(R.id.video)!!
            // The shadow VideoView never finishes a clip by itself, so the completion listener is
            // called by hand. Example: lastEnd 0 and s = 10 fire it and set lastEnd to 10, so the
            // next one comes at 20.
            if (s - lastEnd >= 10) {
                lastEnd = s
                if (video.isPlaying) shadowOf(video).onCompletionListener?.onCompletion(null)
            }
            val now = screen(app.get())
            for ((k, v) in now) if (shown[k] != v) println("[${s}s] $k: $v")
            shown = now
            // Wakes about ten times a second.
            Thread.sleep(100)
        }
        // Finishes the activity, then drives the controller through the rest of its lifecycle.
        app.get().finish(); app.pause().stop().destroy()
    }
}
