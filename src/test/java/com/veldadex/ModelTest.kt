/*
 * Tests for Kit, VideoItem and CaptionStyle: that parsing a kit throws JSONException on missing
 * keys, how a video's file name gets its extension, and that a caption style survives a JSON round
 * trip.
 */
package com.veldadex

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ModelTest {
    private val video = """{"id":"a","name":"A","url":"http://h/a.mp4","size":3,"sha256":"x"}"""

    @Test fun kitFailsOnMissingKeyOrMalformedVideo() {
        assertEquals(1, Kit.fromJson(JSONObject("""{"version":1,"videos":[$video]}""")).videos.size)
        // One malformed video inside an otherwise valid kit also throws, so the whole kit is
        // rejected.
        for (bad in listOf("""{"videos":[$video]}""", """{"version":1}""", """{"version":1,"videos":[$video,{"id":"b"}]}"""))
            assertThrows(JSONException::class.java) { Kit.fromJson(JSONObject(bad)) }
    }

    @Test fun fileNameTakesExtensionFromUrl() {
        fun name(url: String) = VideoItem("v1", "n", url, 1, "x").fileName
        // The extension is lowercased and the query is dropped, and with no extension in the path
        // it is mp4; the dot in "v=1.2" does not count.
        assertEquals("v1.webm", name("http://h/x.WEBM"))
        assertEquals("v1.mov", name("http://h/x.mov?token=1"))
        assertEquals("v1.mp4", name("http://h.example/video"))
        assertEquals("v1.mp4", name("http://h/x.mp4?v=1.2"))
    }

    @Test fun captionSurvivesJsonAndEmptyGivesDefaults() {
        val style = CaptionStyle(false, 12.5f, 80f, 0.1f, "left", false)
        assertEquals(style, CaptionStyle.fromJson(JSONObject(style.toJson().toString())))
        // An empty object yields the same values as the no-argument constructor.
        assertEquals(CaptionStyle(), CaptionStyle.fromJson(JSONObject()))
    }
}
