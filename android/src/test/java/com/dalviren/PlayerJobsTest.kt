/*
 * Runs each job that both components share once per component. The parameters supply the
 * component, its config command and its config, so one test body covers both view managers. Calls
 * and events pass through the host's view managers in the same way as in PlayerTestBase. Some
 * tests configure first, while others rely on commands that answer without a config, such as
 * volume, advertising and obstructions. The last test checks that every command reaches the player
 * and that every callback name it produces is registered as a bubbling event.
 */
package com.dalviren

import com.cnx.connatixplayersdk.external.ElementsPlayer
import com.cnx.connatixplayersdk.external.PlayspacePlayer
import com.dalviren.ReactHost.Event
import com.facebook.react.bridge.JavaOnlyArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockingDetails
import org.robolectric.ParameterizedRobolectricTestRunner

/**
 * The jobs that both components offer, each run on both, through the package's view managers as
 * React Native calls them.
 */
@RunWith(ParameterizedRobolectricTestRunner::class)
class PlayerJobsTest(component: String, private val configCommand: String, private val config: String) :
    PlayerTestBase(component) {
    /**
     * Each row feeds the constructor in order. The name "{0}" labels each run with its component
     * name.
     */
    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun components() = listOf(
            arrayOf(ELEMENTS, "setElementsConfig", ELEMENTS_CONFIG),
            arrayOf(PLAYSPACE, "setPlayspaceConfig", PLAYSPACE_CONFIG),
        )
    }

    /**
     * This configures TAG unless another tag is given.
     */
    private fun configure(tag: Int = TAG) = send(configCommand, args(config), tag)

    /**
     * For example, "setElementsConfig" becomes "onSetElementsConfig".
     */
    private fun configCallback() = "on" + configCommand.replaceFirstChar { it.uppercase() }

    @Test
    fun registration() {
        // The managers are keyed by view manager name, so both components must be registered by
        // the package.
        assertEquals(setOf(ELEMENTS, PLAYSPACE), host.managers.keys)
        // A view made for a tag should take that tag as its id.
        assertEquals(41, host.view(component, 41).id)
        assertEquals(listOf(Event(41, configCallback(), mapOf("result" to true))), configure(41))
    }

    @Test
    fun configuration() {
        assertEquals(answer(configCallback(), true), configure())
        // Keys the decoder does not know are ignored rather than refused.
        assertEquals(answer(configCallback(), true), send(configCommand, args("""{"storyId": "s", "unknown": 1}""")))
        // Both malformed JSON and a missing argument are answered with a single error key.
        assertEquals(setOf("error"), keys(configCommand, args("{")))
        assertEquals(setOf("error"), keys(configCommand, "[]"))

        // The script sends its own SDK version, but the assertion below expects "2.4.6", so the
        // value from JS is replaced before it reaches the player.
        send(configCommand, args("""{"storyId": "s", "_appSettings": {"reactNativeSdkVersion": "1.0"}}"""))
        val version = when (val player = host.views[TAG]) {
            is ElementsPlayer -> player.config!!._appSettings.reactNativeSdkVersion
            else -> (player as PlayspacePlayer).config!!._appSettings.reactNativeSdkVersion
        }
        assertEquals("2.4.6", version)
    }

    @Test
    fun playback() {
        // Playing and pausing need a config and fail before one is set.
        assertEquals(error("onPlay", "No config is set"), send("play"))
        assertEquals(error("onPause", "No config is set"), send("pause"))
        configure()
        // Passing false means events carry only the changed fields, with no "state".
        send("listenFor", args("playbackChanged", false))
        assertEquals(playerEvent("playbackChanged", mapOf("playback" to "playing")), send("play"))
        assertEquals(playerEvent("playbackChanged", mapOf("playback" to "paused")), send("pause"))
        assertEquals(playerEvent("playbackChanged", mapOf("playback" to "stopped")), send("stopPlayer"))
    }

    @Test
    fun volume() {
        // Volume needs no config, so this test never configures.
        send("listenFor", args("volumeChanged", false))
        assertEquals(playerEvent("volumeChanged", mapOf("volume" to 0.5)), send("setVolume", args(0.5)))
        // The range 0 to 1 is inclusive, and the int 2 is reported as the float 2.0.
        assertEquals(error("onSetVolume", "Volume must be between 0 and 1: 2.0"), send("setVolume", args(2)))
        assertEquals(setOf("error"), keys("setVolume", "[]"))
        assertEquals(setOf("error"), keys("setVolume", args("loud")))
    }

    @Test
    fun quality() {
        configure()
        // Before any setQuality call the quality reads as automatic, 0.
        assertEquals(answer("onGetQuality", 0), send("getQuality"))
        send("setQuality", args(720))
        assertEquals(answer("onGetQuality", 720), send("getQuality"))
        // 721 fails with "Unknown video quality" rather than "not offered", so it is refused
        // before it reaches the player, and 720 stays current.
        assertEquals(error("onSetQuality", "Unknown video quality: 721"), send("setQuality", args(721)))
        assertEquals(answer("onGetQuality", 720), send("getQuality"))
    }

    @Test
    fun advertising() {
        send("listenForMore", args(listOf("advertisingChanged", "macrosChanged", "adBreaksChanged")))
        assertEquals(playerEvent("advertisingChanged", mapOf("advertising" to false)), send("disableAdvertising"))
        assertEquals(playerEvent("advertisingChanged", mapOf("advertising" to true)), send("enableAdvertising"))
        // Macro values are turned into strings, so the number 2 comes back as "2".
        assertEquals(
            playerEvent("macrosChanged", mapOf("macros" to mapOf("site" to "home", "n" to "2"))),
            send("setMacros", args("""{"site": "home", "n": 2}"""))
        )
        // Malformed macros fail before the player is called, so no macrosChanged follows.
        assertEquals(setOf("onSetMacros"), send("setMacros", args("{site")).map { it.name }.toSet())
        // The break id 5 arrives as the JS number 5.0.
        assertEquals(playerEvent("adBreaksChanged", mapOf("preRollBreak" to 5.0)), send("setPreRollBreak", args(5)))
        assertEquals(playerEvent("adBreaksChanged", mapOf("postRollBreak" to 7.0)), send("setPostRollBreak", args(7)))
        assertEquals(setOf("error"), keys("setPostRollBreak", args("seven")))
    }

    @Test
    fun friendlyObstructions() {
        // The view at tag 12 is made by the Playspace manager even in the Elements run. The
        // obstruction is found by tag, whatever component owns it.
        host.view(PLAYSPACE, 12)
        send("listenFor", args("obstructionsChanged", false))
        // The purpose "closeAd" maps to CLOSE_AD.
        assertEquals(
            playerEvent("obstructionsChanged", mapOf("added" to 12.0, "purpose" to "CLOSE_AD", "reason" to "Close")),
            send("addFriendlyObstruction", args(12, "closeAd", "Close"))
        )
        // "logo" has no purpose of its own and maps to OTHER. Adding the same view again replaces
        // its entry.
        assertEquals(
            playerEvent("obstructionsChanged", mapOf("added" to 12.0, "purpose" to "OTHER", "reason" to "Logo")),
            send("addFriendlyObstruction", args(12, "logo", "Logo"))
        )
        assertEquals(playerEvent("obstructionsChanged", mapOf("removed" to 12.0)), send("removeFriendlyObstruction", args(12)))
        // The view was already removed, so a second removal fails.
        assertEquals(
            error("onRemoveFriendlyObstruction", "View 12 is not a friendly obstruction"),
            send("removeFriendlyObstruction", args(12))
        )
        // A tag with no view adds or removes nothing and sends nothing.
        assertEquals(emptyList<Event>(), send("addFriendlyObstruction", args(99, "closeAd", "Close")))
        // Tag 99 has no view.
        assertEquals(emptyList<Event>(), send("removeFriendlyObstruction", args(99)))
        // Leaving out the purpose and reason is answered with an error.
        assertEquals(setOf("error"), keys("addFriendlyObstruction", args(12)))
    }

    @Test
    fun playerEvents() {
        configure()
        // Tags 11 and 12 are configured separately to show that subscriptions are per view.
        configure(12)
        // With no subscription, a change sends nothing.
        assertEquals(emptyList<Event>(), send("setVolume", args(0.5)))

        send("listenFor", args("volumeChanged", true))
        // Passing true adds the whole player state to the event data, read after the change.
        val event = send("setVolume", args(0.25)).single()
        @Suppress("UNCHECKED_CAST")
        val data = event.payload["volumeChanged"] as Map<String, Any?>
        assertEquals(0.25, data["volume"])
        assertEquals(0.25, (data["state"] as Map<*, *>)["volume"])
        // Events go out on the view's own tag, and only to the view that subscribed.
        assertEquals(emptyList<Event>(), send("setVolume", args(0.5), 12))

        assertEquals(error("onListenFor", "Unknown event type: nope"), send("listenFor", args("nope", false)))
        // listenFor needs both its name and its boolean.
        assertEquals(setOf("error"), keys("listenFor", args("volumeChanged")))
        // The subscription from above is dropped, so the next volume change is silent.
        send("remove", args("volumeChanged"))
        assertEquals(emptyList<Event>(), send("setVolume", args(0.5)))
        assertEquals(error("onRemove", "Unknown event type: nope"), send("remove", args("nope")))

        // One bad name registers none of the names beside it.
        assertEquals(
            error("onListenForMore", "Unknown event type: nope"),
            send("listenForMore", args(listOf("volumeChanged", "nope")))
        )
        // The failed batch left volumeChanged unsubscribed, so this call still sends nothing.
        assertEquals(emptyList<Event>(), send("setVolume", args(0.5)))
        // A null list is answered with an error.
        assertEquals(setOf("error"), keys("listenForMore", args(null)))

        // Subscribing to every type covers playback too, without any listenFor.
        send("listenForAllEvents")
        assertEquals(playerEvent("volumeChanged", mapOf("volume" to 1.0)), send("setVolume", args(1)))
        assertEquals(playerEvent("playbackChanged", mapOf("playback" to "playing")), send("play"))
        send("removeAllEvents")
        // Once every subscription is removed, pausing sends nothing.
        assertEquals(emptyList<Event>(), send("pause"))
    }

    @Test
    fun everyCommandHasItsBranchAndEveryCallbackIsRegistered() {
        // For each command, a mock of the view's class receives it with no arguments. The mock
        // must record at least one call, so every command branch reaches the player.
        val manager = host.managers.getValue(component)
        val player = host.view(component, TAG)
        for ((name, id) in manager.commandsMap!!) {
            val mockPlayer = mock(player.javaClass)
            manager.receiveCommand(mockPlayer, id.toString(), JavaOnlyArray())
            assertTrue(name, mockingDetails(mockPlayer).invocations.isNotEmpty())
            // The same empty call on the real view produces the answers and errors whose callback
            // names are checked below.
            manager.receiveCommand(player, id.toString(), JavaOnlyArray())
        }
        val registered = manager.exportedCustomBubblingEventTypeConstants!!
        val sent = host.take().map { it.name }.toSet()
        // This guards against the loop producing too few events to make the registration check
        // meaningful.
        assertTrue(sent.size > 10)
        // onPlayerEvent is added by hand, because with no subscriptions the loop above may never
        // send one.
        for (name in sent + "onPlayerEvent") {
            assertEquals(name, mapOf("phasedRegistrationNames" to mapOf("bubbled" to name)), registered[name])
        }
    }
}
