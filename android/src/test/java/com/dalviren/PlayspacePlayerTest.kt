package com.dalviren

import com.dalviren.PlayerJobsTest.Companion.PLAYSPACE
import com.dalviren.PlayerJobsTest.Companion.PLAYSPACE_CONFIG
import com.dalviren.PlayerJobsTest.Companion.TAG
import com.dalviren.PlayerJobsTest.Companion.args
import com.dalviren.ReactHost.Event
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The jobs that only RCTPlayspacePlayer offers. */
@RunWith(RobolectricTestRunner::class)
class PlayspacePlayerTest {
    private val host = ReactHost()

    @Before
    fun configure() {
        host.call(PLAYSPACE, TAG, "setPlayspaceConfig", args(PLAYSPACE_CONFIG))
        host.call(PLAYSPACE, TAG, "listenForAllEvents")
        host.take()
    }

    @After
    fun close() = host.close()

    private fun send(command: String, args: String = "[]"): List<Event> {
        host.call(PLAYSPACE, TAG, command, args)
        return host.take()
    }

    private fun result(command: String) = send(command).single().payload.getValue("result")

    private fun error(command: String, args: String) = send(command, args).single().payload.getValue("error")

    private fun playerEvent(type: String, data: Map<String, Any?>) = listOf(Event(TAG, "onPlayerEvent", mapOf(type to data)))

    @Test
    fun storyNavigation() {
        assertEquals("s-1", result("getStoryId"))
        assertEquals(listOf(0, 10, 10), result("getStoryTimeline"))
        assertEquals(0, result("getStoryPosition"))
        assertEquals(playerEvent("storyPositionChanged", mapOf("storyPosition" to 2.0)), send("setStoryPosition", args(2)))
        assertEquals(2, result("getStoryPosition"))
        assertEquals("No story item at 3", error("setStoryPosition", args(3)))
        assertEquals(setOf("error"), send("setStoryPosition", args("next")).single().payload.keys)
    }

    @Test
    fun layout() {
        assertEquals(0, result("getLayout"))
        assertEquals(playerEvent("layoutChanged", mapOf("layout" to 2.0)), send("setLayout", args(2)))
        assertEquals(2, result("getLayout"))
        assertEquals("Unknown story layout: 9", error("setLayout", args(9)))
        assertEquals(2, result("getLayout"))
    }

    @Test
    fun ctaLabel() {
        assertEquals(playerEvent("ctaLabelChanged", mapOf("item" to 1.0, "label" to "Shop")), send("setCtaLabel", args(1, "Shop")))
        assertEquals("No story item at 5", error("setCtaLabel", args(5, "Shop")))
        assertEquals(setOf("error"), send("setCtaLabel", args(1)).single().payload.keys)
    }

    @Test
    fun storyMetadata() {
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
        host.call(PLAYSPACE, 12, "getStoryMetadata")
        assertEquals(listOf(Event(12, "onGetStoryMetadata", mapOf("error" to "No config is set"))), host.take())
        // The Playspace decoder is lenient.
        assertEquals(listOf(Event(TAG, "onPlayerEvent", mapOf("configChanged" to mapOf("storyId" to "s-2"))), Event(TAG, "onSetPlayspaceConfig", mapOf("result" to true))), send("setPlayspaceConfig", args("{storyId: s-2, items: []}")))
        assertEquals(setOf("error"), send("setPlayspaceConfig", args("{items: []}")).single().payload.keys)
    }
}
