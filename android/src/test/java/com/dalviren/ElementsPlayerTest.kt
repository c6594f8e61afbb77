/*
 * Exercises the commands that only the Elements component offers, on a player set up with
 * ELEMENTS_CONFIG and subscribed to every event type before each test. Each test makes JS calls
 * through the shared ReactHost and compares the events that reach JS. Getters answer with an
 * on<Command> event holding "result" or "error", in which ints stay ints. Player events arrive as
 * onPlayerEvent, where numbers are doubles. Configuration has to come first: configRules shows
 * that a view with no config answers "No config is set".
 */
package com.dalviren

import android.os.SystemClock
import com.dalviren.ReactHost.Event
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The jobs that only RCTElementsPlayer offers. */
@RunWith(RobolectricTestRunner::class)
class ElementsPlayerTest : PlayerTestBase(ELEMENTS) {
    /**
     * send drains the events these two calls bring, so each test starts with an empty event list.
     */
    @Before
    fun configure() {
        send("setElementsConfig", args(ELEMENTS_CONFIG))
        send("listenForAllEvents")
    }

    @Test
    fun videoDetails() {
        // The first playlist item is current after configuring. Its duration of 120 in the config
        // JSON comes back as 120.0, and only v1 has a description.
        assertEquals(
            mapOf(
                "description" to "Opening", "duration" to 120.0, "id" to "v1",
                "keywords" to listOf("news", "live"), "title" to "First", "url" to "https://example.com/v1.mp4"
            ),
            result("getVideoDetails")
        )
        assertEquals(120.0, result("getVideoDuration"))
        assertEquals(0.0, result("getVideoCurrentPosition"))
        send("play")
        // Under Robolectric, SystemClock.sleep moves the simulated clock forward, so 5 seconds of
        // playing should put the position at 5.0.
        SystemClock.sleep(5_000)
        assertEquals(5.0, result("getVideoCurrentPosition"))
        send("pause")
        // While paused, a further 5 seconds must leave the position at 5.0.
        SystemClock.sleep(5_000)
        assertEquals(5.0, result("getVideoCurrentPosition"))
        send("stopPlayer")
        assertEquals(0.0, result("getVideoCurrentPosition"))
    }

    @Test
    fun playlist() {
        assertEquals(0, result("getVideoIndex"))
        // The event's index is a JS number (1.0), while the getter's result below is the int 1.
        assertEquals(playerEvent("videoChanged", mapOf("videoIndex" to 1.0, "id" to "v2")), send("setVideoIndex", args(1)))
        assertEquals(1, result("getVideoIndex"))
        assertEquals("Second", (result("getVideoDetails") as Map<*, *>)["title"])
        // The playlist has two items, so index 2 is past its end.
        assertEquals(error("onSetVideoIndex", "No video at index 2"), send("setVideoIndex", args(2)))
        // With no argument the call still answers, with a single error key.
        assertEquals(setOf("error"), keys("setVideoIndex", "[]"))
    }

    @Test
    fun qualities() {
        assertEquals(listOf(360, 720), result("getAvailableQualities"))
        // Only 360 and 720 are listed in the config's qualities.
        assertEquals(error("onSetQuality", "Quality 1080 is not offered"), send("setQuality", args(1080)))
        send("setQuality", args(360))
        // After a fixed 360, automatic quality is reported as 0 both in the event and by
        // getQuality.
        assertEquals(playerEvent("qualityChanged", mapOf("quality" to 0.0)), send("setAutoQuality"))
        assertEquals(0, result("getQuality"))
    }

    @Test
    fun fullscreen() {
        // The player starts out of fullscreen, so the first toggle turns it on and the second
        // turns it off.
        assertEquals(playerEvent("fullscreenChanged", mapOf("fullscreen" to true)), send("toggleFullscreen"))
        assertEquals(playerEvent("fullscreenChanged", mapOf("fullscreen" to false)), send("toggleFullscreen"))
    }

    @Test
    fun subtitles() {
        assertEquals(playerEvent("subtitlesChanged", mapOf("subtitles" to true)), send("toggleSubtitles", args(true)))
        // toggleSubtitles needs a boolean, so the string "on" is answered with an error.
        assertEquals(setOf("error"), keys("toggleSubtitles", args("on")))

        val tracks = result("getSubtitles") as List<*>
        // Keys that a track leaves out, such as the French track's type, stay absent.
        assertEquals(
            listOf(
                mapOf("file" to "en.vtt", "type" to 1, "code" to "en", "title" to "English"),
                mapOf("file" to "fr.vtt", "code" to "fr", "title" to "French")
            ),
            tracks
        )
        // A track that JS received is handed back as JSON.
        for (track in tracks) {
            val code = (track as Map<*, *>)["code"]
            // Each track is serialised back to JSON and should be accepted, which emits its code.
            assertEquals(playerEvent("subtitlesChanged", mapOf("subtitle" to code)), send("setSubtitle", args(JSONObject(track).toString())))
        }
        // A well-formed track that is not in the config is refused by its code.
        assertEquals(error("onSetSubtitle", "Track de is not offered"), send("setSubtitle", args("""{"file": "de.vtt", "code": "de", "title": "German"}""")))
        // A track with only a file, lacking code and title, is answered with an error.
        assertEquals(setOf("error"), keys("setSubtitle", args("""{"file": "de.vtt"}""")))
    }

    @Test
    fun configRules() {
        // Tag 12 gets a fresh view that @Before never configured, because config is held per view.
        host.call(ELEMENTS, 12, "getVideoIndex")
        host.call(ELEMENTS, 12, "getSubtitles")
        assertEquals(
            listOf(
                Event(12, "onGetVideoIndex", mapOf("error" to "No config is set")),
                Event(12, "onGetSubtitles", mapOf("error" to "No config is set"))
            ),
            host.take()
        )
        // This config with an unquoted key is rejected, unlike the Playspace case in
        // PlayspacePlayerTest.configRules.
        assertEquals(setOf("error"), keys("setElementsConfig", args("""{playlist: []}""")))
    }
}
