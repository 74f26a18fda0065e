/*
 * Holds caption display settings and round-trips them through JSONObject; fromJson falls back to
 * the same defaults as the constructor when a key is absent.
 */
package com.veldadex

import org.json.JSONObject

data class CaptionStyle(
    val on: Boolean = true,
    /** Tamaño del texto. */
    val size: Float = 9f,
    /** Distancia del texto. */
    val dist: Float = 300f,
    /** Letter-spacing. */
    val track: Float = 0.06f,
    /** Alineación del texto. */
    val align: String = "center",
    val shadow: Boolean = true
) {
    /**
     * Floats are stored as Double, matching fromJson, which reads them with optDouble and narrows
     * them back to Float.
     */
    fun toJson() = JSONObject()
        .put("on", on).put("size", size.toDouble()).put("dist", dist.toDouble())
        .put("track", track.toDouble()).put("align", align).put("shadow", shadow)

    companion object {
        fun fromJson(o: JSONObject) = CaptionStyle(
            on = o.optBoolean("on", true),
            size = o.optDouble("size", 9.0).toFloat(),
            dist = o.optDouble("dist", 300.0).toFloat(),
            track = o.optDouble("track", 0.06).toFloat(),
            align = o.optString("align", "center"),
            shadow = o.optBoolean("shadow", true)
        )
    }
}
