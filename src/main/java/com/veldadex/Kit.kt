/*
 * Converts a version and a list of VideoItem to and from JSON, each element handled by VideoItem's
 * own methods.
 */
package com.veldadex

import org.json.JSONArray
import org.json.JSONObject

/**
 * Kit: versión y lista de vídeos.
 */
data class Kit(val version: Int, val videos: List<VideoItem>) {
    fun toJson() = JSONObject()
        .put("version", version)
        .put("videos", JSONArray().also { array -> videos.forEach { array.put(it.toJson()) } })

    companion object {
        fun fromJson(o: JSONObject): Kit {
            // getJSONArray and getInt throw JSONException if a key is missing.
            val arr = o.getJSONArray("videos")
            return Kit(
                o.getInt("version"),
                (0 until arr.length()).map { VideoItem.fromJson(arr.getJSONObject(it)) }
            )
        }
    }
}
