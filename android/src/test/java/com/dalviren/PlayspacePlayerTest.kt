/*
 * Exercises the commands that only the Playspace component offers, on a player configured with
 * PLAYSPACE_CONFIG and subscribed to every event type before each test. Story position, layout and
 * CTA labels are set by index or value and checked both in the events and through the getters.
 * Getter results keep ints, while player events carry doubles.
 */
package com.dalviren

import com.dalviren.ReactHost.Event
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The jobs that only RCTPlayspacePlayer offers. */
@RunWith(RobolectricTestRunner::class)
class PlayspacePlayerTest : PlayerTestBase(PLAYSPACE) {
    /**
     * send drops the events these setup calls bring.
     */
    @Before
    fun configure() {
        send("setPlayspaceConfig", args(PLAYSPACE_CONFIG))
        send("listenForAllEvents")
    }

    @Test
    fun storyNavigation() {
        assertEquals("s-1", result("getStoryId"))
        // Each entry is an item's start offset: the first item starts at 0, the second at 10 after
        // the first's duration, and the third at 10 + 0 because the second gives no duration.
        assertEquals(listOf(0, 10, 10), result("getStoryTimeline"))
        assertEquals(0, result("getStoryPosition"))
        assertEquals(playerEvent("storyPositionChanged", mapOf("storyPosition" to 2.0)), send("setStoryPosition", args(2)))
        assertEquals(2, result("getStoryPosition"))
        // The story has three items, indexes 0 to 2, so 3 is out of range.
        assertEquals(error("onSetStoryPosition", "No story item at 3"), send("setStoryPosition", args(3)))
        assertEquals(setOf("error"), keys("setStoryPosition", args("next")))
    }

    @Test
    fun layout() {
        assertEquals(0, result("getLayout"))
        assertEquals(playerEvent("layoutChanged", mapOf("layout" to 2.0)), send("setLayout", args(2)))
        assertEquals(2, result("getLayout"))
        // A refused layout leaves the earlier layout, 2, in place.
        assertEquals(error("onSetLayout", "Unknown story layout: 9"), send("setLayout", args(9)))
        assertEquals(2, result("getLayout"))
    }

    @Test
    fun ctaLabel() {
        assertEquals(playerEvent("ctaLabelChanged", mapOf("item" to 1.0, "label" to "Shop")), send("setCtaLabel", args(1, "Shop")))
        // CTA labels are indexed by story item, so 5 fails like an out-of-range position.
        assertEquals(error("onSetCtaLabel", "No story item at 5"), send("setCtaLabel", args(5, "Shop")))
        // A missing label is answered with an error.
        assertEquals(setOf("error"), keys("setCtaLabel", args(1)))
    }

    @Test
    fun storyMetadata() {
        // The metadata repeats the config's items, with ints kept and a missing duration left
        // absent.
        assertEquals(
            listOf(
                mapOf("title" to "One", "duration" to 10, "clickUrl" to "https://example.com/1"),
                mapOf("title" to "Two", "clickUrl" to "https://example.com/2"),
                mapOf("title" to "Three", "duration" to 5, "clickUrl" to "https://example.com/3")
            ),
            result("getStoryMetadata")
        )
    }

    @Test
    fun configRules() {
        // Tag 12 has no config, because @Before configured only TAG.
        host.call(PLAYSPACE, 12, "getStoryMetadata")
        assertEquals(listOf(Event(12, "onGetStoryMetadata", mapOf("error" to "No config is set"))), host.take())
        // The Playspace decoder is lenient.
        assertEquals(
            playerEvent("configChanged", mapOf("storyId" to "s-2")) + answer("onSetPlayspaceConfig", true),
            send("setPlayspaceConfig", args("{storyId: s-2, items: []}"))
        )
        // Without a storyId, the config is refused.
        assertEquals(setOf("error"), keys("setPlayspaceConfig", args("{items: []}")))
    }
}
