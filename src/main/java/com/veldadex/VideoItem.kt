/*
 * Describes one video and converts it to and from JSON; fromJson requires every key.
 */
package com.veldadex

import org.json.JSONObject

/** Vídeo del kit. */
data class VideoItem(
    val id: String,
    val name: String,
    val url: String,
    val size: Long,
    val sha256: String
) {
    fun toJson() = JSONObject()
        .put("id", id).put("name", name).put("url", url)
        .put("size", size).put("sha256", sha256)

    /** Nombre de fichero: el id más la extensión de la URL. */
    val fileName: String
        get() {
            // Drops the query, takes the last path segment and its text after the final dot, or
            // mp4 if none: a/Clip.MOV?x=1 gives mov.
            val ext = url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "mp4").lowercase()
            return "$id.$ext"
        }

    companion object {
        fun fromJson(o: JSONObject) = VideoItem(
            o.getString("id"), o.getString("name"), o.getString("url"),
            o.getLong("size"), o.getString("sha256")
        )
    }
}
