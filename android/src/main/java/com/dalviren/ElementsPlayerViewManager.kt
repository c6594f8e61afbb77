/*
 * Exposes a native video player view to React Native. JS looks up numeric command ids in the
 * commands map and dispatches them with an argument array. receiveCommand then reads those
 * arguments and calls the matching method on the ElementsPlayer view. Outcomes come back
 * asynchronously as bubbling events on the same view tag: invokeCallback packs either an error
 * message or a typed result into a map under fixed keys. Most setters report only failures, while
 * getters report their results. Player events raised by the view go through onPlayerEvent under a
 * single event name.
 */
package com.dalviren

import com.cnx.connatixplayersdk.external.AddFriendlyObstructionListener
import com.cnx.connatixplayersdk.external.BaseAPIException
import com.cnx.connatixplayersdk.external.DisableAdvertisingListener
import com.cnx.connatixplayersdk.external.ElementsAPIException
import com.cnx.connatixplayersdk.external.ElementsConfig
import com.cnx.connatixplayersdk.external.ElementsPlayer
import com.cnx.connatixplayersdk.external.EnableAdvertisingListener
import com.cnx.connatixplayersdk.external.EventType
import com.cnx.connatixplayersdk.external.GetQualityListener
import com.cnx.connatixplayersdk.external.GetSubtitlesListener
import com.cnx.connatixplayersdk.external.GetVideoAvailableQualitiesListener
import com.cnx.connatixplayersdk.external.GetVideoCurrentPositionListener
import com.cnx.connatixplayersdk.external.GetVideoDetailsListener
import com.cnx.connatixplayersdk.external.GetVideoDurationListener
import com.cnx.connatixplayersdk.external.GetVideoIndexListener
import com.cnx.connatixplayersdk.external.ObstructionPurpose
import com.cnx.connatixplayersdk.external.PauseListener
import com.cnx.connatixplayersdk.external.PlayListener
import com.cnx.connatixplayersdk.external.PlayerEvent
import com.cnx.connatixplayersdk.external.RemoveFriendlyObstructionListener
import com.cnx.connatixplayersdk.external.SetAutoQualityListener
import com.cnx.connatixplayersdk.external.SetMacrosListener
import com.cnx.connatixplayersdk.external.SetPostRollBreakListener
import com.cnx.connatixplayersdk.external.SetPreRollBreakListener
import com.cnx.connatixplayersdk.external.SetQualityListener
import com.cnx.connatixplayersdk.external.SetSubtitleListener
import com.cnx.connatixplayersdk.external.SetVideoIndexListener
import com.cnx.connatixplayersdk.external.SetVolumeListener
import com.cnx.connatixplayersdk.external.ToggleFullscreenListener
import com.cnx.connatixplayersdk.external.ToggleSubtitlesListener
import com.cnx.connatixplayersdk.external.Track
import com.cnx.connatixplayersdk.external.VideoDescription
import com.cnx.connatixplayersdk.external.VideoQuality
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.common.UIManagerType
import com.facebook.react.uimanager.events.RCTEventEmitter

import java.util.ArrayList

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

import org.json.JSONObject

/**
 * Holds no per-view state. The application context kept here is used to reach the JS event emitter
 * and the UI manager, so one manager instance serves every player view it creates.
 */
class ElementsPlayerViewManager(private var context: ReactApplicationContext) : SimpleViewManager<ElementsPlayer>() {
    /**
     * The three constant groups are tied together: each JS method name maps to a numeric command
     * id, and each command that reports back does so under its callback name, which JS receives as
     * an event prop of the same name.
     */
    companion object {
        /**
         * Event names passed to receiveEvent. Each one is also exported below as a bubbling event
         * type, so a JS prop of the same name can receive it.
         */
        private const val SET_ELEMENTS_CONFIG_CALLBACK = "onSetElementsConfig"
        private const val PLAY_CALLBACK = "onPlay"
        private const val PAUSE_CALLBACK = "onPause"
        private const val SET_VOLUME_CALLBACK = "onSetVolume"
        private const val GET_QUALITY_CALLBACK = "onGetQuality"
        private const val SET_QUALITY_CALLBACK = "onSetQuality"
        private const val DISABLE_ADVERTISING_CALLBACK = "onDisableAdvertising"
        private const val ENABLE_ADVERTISING_CALLBACK = "onEnableAdvertising"
        private const val SET_MACROS_CALLBACK = "onSetMacros"
        private const val SET_PRE_ROLL_BREAK_CALLBACK = "onSetPreRollBreak"
        private const val SET_POST_ROLL_BREAK_CALLBACK = "onSetPostRollBreak"
        private const val ADD_FRIENDLY_OBSTRUCTION_CALLBACK = "onAddFriendlyObstruction"
        private const val REMOVE_FRIENDLY_OBSTRUCTION_CALLBACK = "onRemoveFriendlyObstruction"
        private const val GET_VIDEO_DETAILS_CALLBACK = "onGetVideoDetails"
        private const val GET_VIDEO_CURRENT_POSITION_CALLBACK = "onGetVideoCurrentPosition"
        private const val GET_VIDEO_DURATION_CALLBACK = "onGetVideoDuration"
        private const val GET_VIDEO_INDEX_CALLBACK = "onGetVideoIndex"
        private const val SET_VIDEO_INDEX_CALLBACK = "onSetVideoIndex"
        private const val GET_AVAILABLE_QUALITIES_CALLBACK = "onGetAvailableQualities"
        private const val SET_AUTO_QUALITY_CALLBACK = "onSetAutoQuality"
        private const val TOGGLE_FULLSCREEN_CALLBACK = "onToggleFullscreen"
        private const val TOGGLE_SUBTITLES_CALLBACK = "onToggleSubtitles"
        private const val GET_SUBTITLES_CALLBACK = "onGetSubtitles"
        private const val SET_SUBTITLE_CALLBACK = "onSetSubtitle"
        private const val LISTEN_FOR_CALLBACK = "onListenFor"
        private const val LISTEN_FOR_MORE_CALLBACK = "onListenForMore"
        private const val REMOVE_CALLBACK = "onRemove"
        private const val ON_PLAYER_EVENT_CALLBACK = "onPlayerEvent"

        /**
         * Names the JS side uses when dispatching a command; getCommandsMap turns each one into
         * the numeric id below.
         */
        private const val SET_ELEMENTS_CONFIG_METHOD = "setElementsConfig"
        private const val PLAY_METHOD = "play"
        private const val PAUSE_METHOD = "pause"
        private const val SET_VOLUME_METHOD = "setVolume"
        private const val GET_QUALITY_METHOD = "getQuality"
        private const val SET_QUALITY_METHOD = "setQuality"
        private const val DISABLE_ADVERTISING_METHOD = "disableAdvertising"
        private const val ENABLE_ADVERTISING_METHOD = "enableAdvertising"
        private const val SET_MACROS_METHOD = "setMacros"
        private const val SET_PRE_ROLL_BREAK_METHOD = "setPreRollBreak"
        private const val SET_POST_ROLL_BREAK_METHOD = "setPostRollBreak"
        private const val ADD_FRIENDLY_OBSTRUCTION_METHOD = "addFriendlyObstruction"
        private const val REMOVE_FRIENDLY_OBSTRUCTION_METHOD = "removeFriendlyObstruction"
        private const val GET_VIDEO_DETAILS_METHOD = "getVideoDetails"
        private const val GET_VIDEO_CURRENT_POSITION_METHOD = "getVideoCurrentPosition"
        private const val GET_VIDEO_DURATION_METHOD = "getVideoDuration"
        private const val GET_VIDEO_INDEX_METHOD = "getVideoIndex"
        private const val SET_VIDEO_INDEX_METHOD = "setVideoIndex"
        private const val GET_AVAILABLE_QUALITIES_METHOD = "getAvailableQualities"
        private const val SET_AUTO_QUALITY_METHOD = "setAutoQuality"
        private const val TOGGLE_FULLSCREEN_METHOD = "toggleFullscreen"
        private const val TOGGLE_SUBTITLES_METHOD = "toggleSubtitles"
        private const val GET_SUBTITLES_METHOD = "getSubtitles"
        private const val SET_SUBTITLE_METHOD = "setSubtitle"
        private const val LISTEN_FOR_METHOD = "listenFor"
        private const val LISTEN_FOR_MORE_METHOD = "listenForMore"
        private const val LISTEN_FOR_ALL_EVENTS_METHOD = "listenForAllEvents"
        private const val REMOVE_METHOD = "remove"
        private const val REMOVE_ALL_EVENTS_METHOD = "removeAllEvents"
        private const val STOP_PLAYER_METHOD = "stopPlayer"

        /**
         * Ids matched in receiveCommand after the string command id is parsed. Each must be
         * distinct, or two method names would land in the same branch.
         */
        private const val SET_ELEMENTS_CONFIG_COMMAND = 6000
        private const val STOP_PLAYER_COMMAND = 6001
        private const val PLAY_COMMAND = 6002
        private const val PAUSE_COMMAND = 6003
        private const val SET_VOLUME_COMMAND = 6004
        private const val SET_QUALITY_COMMAND = 6005
        private const val GET_QUALITY_COMMAND = 6006
        private const val DISABLE_ADVERTISING_COMMAND = 6007
        private const val ENABLE_ADVERTISING_COMMAND = 6008
        private const val SET_MACROS_COMMAND = 6009
        private const val SET_PRE_ROLL_BREAK_COMMAND = 6010
        private const val SET_POST_ROLL_BREAK_COMMAND = 6011
        private const val ADD_FRIENDLY_OBSTRUCTION_COMMAND = 6012
        private const val REMOVE_FRIENDLY_OBSTRUCTION_COMMAND = 6013
        private const val GET_VIDEO_DETAILS_COMMAND = 7000
        private const val GET_VIDEO_CURRENT_POSITION_COMMAND = 7001
        private const val GET_VIDEO_DURATION_COMMAND = 7002
        private const val SET_AUTO_QUALITY_COMMAND = 7003
        private const val GET_AVAILABLE_QUALITIES_COMMAND = 7004
        private const val TOGGLE_FULLSCREEN_COMMAND = 7005
        private const val TOGGLE_SUBTITLES_COMMAND = 7006
        private const val GET_SUBTITLES_COMMAND = 7007
        private const val SET_SUBTITLE_COMMAND = 7008
        private const val GET_VIDEO_INDEX_COMMAND = 7009
        private const val SET_VIDEO_INDEX_COMMAND = 7010
        private const val LISTEN_FOR_COMMAND = 9000
        private const val LISTEN_FOR_MORE_COMMAND = 9001
        private const val LISTEN_FOR_ALL_EVENTS_COMMAND = 9002
        private const val REMOVE_COMMAND = 9003
        private const val REMOVE_ALL_EVENTS_COMMAND = 9004

        /**
         * Keys of the payload map built by invokeCallback; a sent event carries exactly one of
         * them.
         */
        private const val ERROR_KEY = "error"
        private const val RESULT_KEY = "result"

        /**
         * Keys of the nested registration map React Native expects for a bubbling event, in the
         * shape event name, then phasedRegistrationNames, then bubbled prop name.
         */
        private const val BUBBLED = "bubbled"
        private const val PHASED_REGISTRATION_NAMES = "phasedRegistrationNames"

        /**
         * Keys of the map sent as the result of getVideoDetails.
         */
        object VideoDetailsKeys {
            const val DESCRIPTION = "description"
            const val DURATION = "duration"
            const val ID = "id"
            const val KEYWORDS = "keywords"
            const val TITLE = "title"
            const val URL = "url"
        }

        /**
         * Keys of each track map in the getSubtitles result; the type key is left out when a track
         * has no type.
         */
        object TrackKeys {
            const val FILE = "file"
            const val TYPE = "type"
            const val CODE = "code"
            const val TITLE = "title"
        }
    }

    /**
     * The listener reads view.id each time an event fires rather than capturing it here, so events
     * carry the tag React Native assigns to the view after creation.
     */
    override fun createViewInstance(reactContext: ThemedReactContext): ElementsPlayer {
        // Passes null for the attribute set, as when a view is built in code rather than inflated
        // from a layout.
        val view = ElementsPlayer(reactContext, null)
        view.setOnPlayerEvent{
            this.onPlayerEvent(it, view.id)
        }
        return view
    }

    /**
     * JS looks up a command by name here and sends the id, which receiveCommand gets back as a
     * string. Adding a command needs an entry here, a branch in receiveCommand and, if it reports
     * back, a callback constant exported below.
     */
    override fun getCommandsMap(): Map<String, Int> {
        return mapOf(
            SET_ELEMENTS_CONFIG_METHOD to SET_ELEMENTS_CONFIG_COMMAND,
            STOP_PLAYER_METHOD to STOP_PLAYER_COMMAND,
            PLAY_METHOD to PLAY_COMMAND,
            PAUSE_METHOD to PAUSE_COMMAND,
            SET_VOLUME_METHOD to SET_VOLUME_COMMAND,
            SET_QUALITY_METHOD to SET_QUALITY_COMMAND,
            GET_QUALITY_METHOD to GET_QUALITY_COMMAND,
            DISABLE_ADVERTISING_METHOD to DISABLE_ADVERTISING_COMMAND,
            ENABLE_ADVERTISING_METHOD to ENABLE_ADVERTISING_COMMAND,
            SET_MACROS_METHOD to SET_MACROS_COMMAND,
            SET_PRE_ROLL_BREAK_METHOD to SET_PRE_ROLL_BREAK_COMMAND,
            SET_POST_ROLL_BREAK_METHOD to SET_POST_ROLL_BREAK_COMMAND,
            ADD_FRIENDLY_OBSTRUCTION_METHOD to ADD_FRIENDLY_OBSTRUCTION_COMMAND,
            REMOVE_FRIENDLY_OBSTRUCTION_METHOD to REMOVE_FRIENDLY_OBSTRUCTION_COMMAND,
            GET_VIDEO_DETAILS_METHOD to GET_VIDEO_DETAILS_COMMAND,
            GET_VIDEO_CURRENT_POSITION_METHOD to GET_VIDEO_CURRENT_POSITION_COMMAND,
            GET_VIDEO_DURATION_METHOD to GET_VIDEO_DURATION_COMMAND,
            GET_VIDEO_INDEX_METHOD to GET_VIDEO_INDEX_COMMAND,
            SET_VIDEO_INDEX_METHOD to SET_VIDEO_INDEX_COMMAND,
            GET_AVAILABLE_QUALITIES_METHOD to GET_AVAILABLE_QUALITIES_COMMAND,
            SET_AUTO_QUALITY_METHOD to SET_AUTO_QUALITY_COMMAND,
            TOGGLE_FULLSCREEN_METHOD to TOGGLE_FULLSCREEN_COMMAND,
            TOGGLE_SUBTITLES_METHOD to TOGGLE_SUBTITLES_COMMAND,
            GET_SUBTITLES_METHOD to GET_SUBTITLES_COMMAND,
            SET_SUBTITLE_METHOD to SET_SUBTITLE_COMMAND,
            LISTEN_FOR_METHOD to LISTEN_FOR_COMMAND,
            LISTEN_FOR_MORE_METHOD to LISTEN_FOR_MORE_COMMAND,
            LISTEN_FOR_ALL_EVENTS_METHOD to LISTEN_FOR_ALL_EVENTS_COMMAND,
            REMOVE_METHOD to REMOVE_COMMAND,
            REMOVE_ALL_EVENTS_METHOD to REMOVE_ALL_EVENTS_COMMAND
        )
    }

    /**
     * Registers every callback name as a bubbling event whose JS prop has the same name; for
     * example, onPlay maps to phasedRegistrationNames.bubbled = onPlay. Every receiveEvent call in
     * this class uses one of these names.
     */
    override fun getExportedCustomBubblingEventTypeConstants(): MutableMap<String, Any> {
        return mutableMapOf<String, Any>(
            SET_ELEMENTS_CONFIG_CALLBACK to mapOf<String, Map<String, String>>(PHASED_REGISTRATION_NAMES to mapOf(BUBBLED to SET_ELEMENTS_CONFIG_CALLBACK)),
            PLAY_CALLBACK to mapOf<String, Map<String, String>>(PHASED_REGISTRATION_NAMES to mapOf(BUBBLED to PLAY_CALLBACK)),
            PAUSE_CALLBACK to mapOf<String, Map<String, String>>(PHASED_REGISTRATION_NAMES to mapOf(BUBBLED to PAUSE_CALLBACK)),
            SET_VOLUME_CALLBACK to mapOf<String, Map<String, String>>(PHASED_REGISTRATION_NAMES to mapOf(BUBBLED to SET_VOLUME_CALLBACK)),
            SET_QUALITY_CALLBACK to mapOf<String, Map<String, String>>(PHASED_REGISTRATION_NAMES to mapOf(BUBBLED to SET_QUALITY_CALLBACK)),
            GET_QUALITY_CALLBACK to mapOf<String, Map<String, String>>(PHASED_REGISTRATION_NAMES to mapOf(BUBBLED to GET_QUALITY_CALLBACK)),
            DISABLE_ADVERTISING_CALLBACK to mapOf<String, Map<String, String>>(PHASED_REGISTRATION_NAMES to mapOf(BUBBLED to DISABLE_ADVERTISING_CALLBACK)),
            ENABLE_ADVERTISING_CALLBACK to mapOf<String, Map<String, String>>(PHASED_REGISTRATION_NAMES to mapOf(BUBBLED to ENABLE_ADVERTISING_CALLBACK)),
            SET_MACROS_CALLBACK to mapOf<String, Map<String, String>>(PHASED_REGISTRATION_NAMES to mapOf(BUBBLED to SET_MACROS_CALLBACK)),
            SET_PRE_ROLL_BREAK_CALLBACK to mapOf<String, Map<String, String>>(PHASED_REGISTRATION_NAMES to mapOf(BUBBLED to SET_PRE_ROLL_BREAK_CALLBACK)),
            SET_POST_ROLL_BREAK_CALLBACK to mapOf<String, Map<String, String>>(PHASED_REGISTRATION_NAMES to mapOf(BUBBLED to SET_POST_ROLL_BREAK_CALLBACK)),
            ADD_FRIENDLY_OBSTRUCTION_CALLBACK to mapOf<String, Map<String, String>>(PHASED_REGISTRATION_NAMES to mapOf(BUBBLED to ADD_FRIENDLY_OBSTRUCTION_CALLBACK)),
            REMOVE_FRIENDLY_OBSTRUCTION_CALLBACK to mapOf<String, Map<String, String>>(PHASED_REGISTRATION_NAMES to mapOf(BUBBLED to REMOVE_FRIENDLY_OBSTRUCTION_CALLBACK)),
            GET_VIDEO_DETAILS_CALLBACK to mapOf<String, Map<String, String>>(PHASED_REGISTRATION_NAMES to mapOf(BUBBLED to GET_VIDEO_DETAILS_CALLBACK)),
            GET_VIDEO_CURRENT_POSITION_CALLBACK to mapOf<String, Map<String, String>>(PHASED_REGISTRATION_NAMES to mapOf(BUBBLED to GET_VIDEO_CURRENT_POSITION_CALLBACK)),
            GET_VIDEO_DURATION_CALLBACK to mapOf<String, Map<String, String>>(PHASED_REGISTRATION_NAMES to mapOf(BUBBLED to GET_VIDEO_DURATION_CALLBACK)),
            GET_VIDEO_INDEX_CALLBACK to mapOf<String, Map<String, String>>(PHASED_REGISTRATION_NAMES to mapOf(BUBBLED to GET_VIDEO_INDEX_CALLBACK)),
            SET_VIDEO_INDEX_CALLBACK to mapOf<String, Map<String, String>>(PHASED_REGISTRATION_NAMES to mapOf(BUBBLED to SET_VIDEO_INDEX_CALLBACK)),
            GET_AVAILABLE_QUALITIES_CALLBACK to mapOf<String, Map<String, String>>(PHASED_REGISTRATION_NAMES to mapOf(BUBBLED to GET_AVAILABLE_QUALITIES_CALLBACK)),
            SET_AUTO_QUALITY_CALLBACK to mapOf<String, Map<String, String>>(PHASED_REGISTRATION_NAMES to mapOf(BUBBLED to SET_AUTO_QUALITY_CALLBACK)),
            TOGGLE_FULLSCREEN_CALLBACK to mapOf<String, Map<String, String>>(PHASED_REGISTRATION_NAMES to mapOf(BUBBLED to TOGGLE_FULLSCREEN_CALLBACK)),
            TOGGLE_SUBTITLES_CALLBACK to mapOf<String, Map<String, String>>(PHASED_REGISTRATION_NAMES to mapOf(BUBBLED to TOGGLE_SUBTITLES_CALLBACK)),
            GET_SUBTITLES_CALLBACK to mapOf<String, Map<String, String>>(PHASED_REGISTRATION_NAMES to mapOf(BUBBLED to GET_SUBTITLES_CALLBACK)),
            SET_SUBTITLE_CALLBACK to mapOf<String, Map<String, String>>(PHASED_REGISTRATION_NAMES to mapOf(BUBBLED to SET_SUBTITLE_CALLBACK)),
            LISTEN_FOR_CALLBACK to mapOf<String, Map<String, String>>(PHASED_REGISTRATION_NAMES to mapOf(BUBBLED to LISTEN_FOR_CALLBACK)),
            LISTEN_FOR_MORE_CALLBACK to mapOf<String, Map<String, String>>(PHASED_REGISTRATION_NAMES to mapOf(BUBBLED to LISTEN_FOR_MORE_CALLBACK)),
            REMOVE_CALLBACK to mapOf<String, Map<String, String>>(PHASED_REGISTRATION_NAMES to mapOf(BUBBLED to REMOVE_CALLBACK)),
            ON_PLAYER_EVENT_CALLBACK to mapOf<String, Map<String, String>>(PHASED_REGISTRATION_NAMES to mapOf(BUBBLED to ON_PLAYER_EVENT_CALLBACK))
        )
    }

    /**
     * Dispatches one JS command to the player. Argument positions are fixed per command and are
     * read with the typed ReadableArray getters, so a missing or wrongly typed argument throws.
     * Every branch that reads arguments wraps the read in try and turns the failure into an error
     * event on that command's callback.
     */
    override fun receiveCommand(root: ElementsPlayer, commandId: String?, args: ReadableArray?) {
        // Lets the base handler run first, then continues with this class's own dispatch in every
        // case.
        super.receiveCommand(root, commandId, args)
        // A null argument array ends the call for every command, including play or stopPlayer,
        // which read no arguments.
        if (args == null) return;

        // A null command id becomes null and matches no branch. An id that is not a decimal
        // integer throws from toInt here, outside every try. A number with no branch is ignored.
        when(commandId?.toInt()) {
            SET_ELEMENTS_CONFIG_COMMAND -> {
                try {
                    // Argument 0 is the whole config as one JSON string.
                    val elementConfigJson = args.getString(0)
                    // A new Json instance is built on each call. ignoreUnknownKeys lets extra
                    // fields pass, and explicitNulls = false lets absent nullable fields decode as
                    // null. encodeDefaults only affects encoding, so it plays no part in this
                    // decode.
                    val json = Json {
                        ignoreUnknownKeys = true
                        explicitNulls = false
                        encodeDefaults = true
                    }
                    val elementsConfig = json.decodeFromString<ElementsConfig>(elementConfigJson)
                    // Overwrites the SDK version in the app settings with a fixed string, whatever
                    // the JSON carried, before the config reaches the view.
                    elementsConfig._appSettings.reactNativeSdkVersion = "2.4.6"
                    // Success is reported with result true only after this assignment returns. A
                    // parse failure or an exception from the assignment sends the exception
                    // message instead.
                    root.config = elementsConfig
                    this.invokeCallback(root.id, SET_ELEMENTS_CONFIG_CALLBACK, null, true)
                } catch (e: Exception) {
                    this.invokeCallback(root.id, SET_ELEMENTS_CONFIG_CALLBACK, e.message, null)
                }
            }
            // Stopping takes no listener, so nothing is reported back on success or failure.
            STOP_PLAYER_COMMAND -> root.stopPlayer()
            // Play and pause report only failures; JS hears nothing when the call succeeds.
            PLAY_COMMAND -> root.play(object : PlayListener {
                override fun onException(exception: BaseAPIException) {
                    this@ElementsPlayerViewManager.invokeCallback(root.id, PLAY_CALLBACK, exception.message, null)
                }
            })
            PAUSE_COMMAND -> root.pause(object : PauseListener {
                override fun onException(exception: BaseAPIException) {
                    this@ElementsPlayerViewManager.invokeCallback(root.id, PAUSE_CALLBACK, exception.message, null)
                }
            })
            // JS numbers arrive as doubles and are narrowed to the Float the player takes. Both a
            // failed argument read and an exception passed to the listener end up on onSetVolume.
            SET_VOLUME_COMMAND -> try {
                root.setVolume(args.getDouble(0).toFloat(), object : SetVolumeListener {
                    override fun onException(exception: BaseAPIException) {
                        this@ElementsPlayerViewManager.invokeCallback(root.id, SET_VOLUME_CALLBACK, exception.message, null)
                    }
                })
            } catch (e: Exception) {
                invokeCallback(root.id, SET_VOLUME_CALLBACK, e.message, null)
            }
            SET_QUALITY_COMMAND -> {
                try {
                    // The quality arrives as an int and is converted with VideoQuality.fromInt.
                    // Any exception thrown while reading or converting it is reported on
                    // onSetQuality.
                    val viewQuality = args.getInt(0)
                    root.setQuality(VideoQuality.fromInt(viewQuality), object : SetQualityListener {
                        override fun onException(exception: BaseAPIException) {
                            this@ElementsPlayerViewManager.invokeCallback(root.id, SET_QUALITY_CALLBACK, exception.message, null)
                        }
                    })
                } catch (e: Exception) {
                    this.invokeCallback(root.id, SET_QUALITY_CALLBACK, e.message, null)
                }
            }
            // One of the getters that also reports success: it sends the quality's value, which
            // invokeCallback forwards only if its runtime type is one it handles.
            GET_QUALITY_COMMAND -> root.getQuality(object : GetQualityListener {
                override fun onResult(result: VideoQuality) {
                    this@ElementsPlayerViewManager.invokeCallback(root.id, GET_QUALITY_CALLBACK, null, result.value)
                }

                override fun onException(exception: BaseAPIException) {
                    this@ElementsPlayerViewManager.invokeCallback(root.id, GET_QUALITY_CALLBACK, exception.message, null)
                }
            })
            // Advertising is switched off or on with no argument; only failures come back, each on
            // its own callback.
            DISABLE_ADVERTISING_COMMAND -> root.disableAdvertising(object : DisableAdvertisingListener {
                override fun onException(exception: BaseAPIException) {
                    this@ElementsPlayerViewManager.invokeCallback(root.id, DISABLE_ADVERTISING_CALLBACK, exception.message, null)
                }
            })
            ENABLE_ADVERTISING_COMMAND -> root.enableAdvertising(object : EnableAdvertisingListener {
                override fun onException(exception: BaseAPIException) {
                    this@ElementsPlayerViewManager.invokeCallback(root.id, ENABLE_ADVERTISING_CALLBACK, exception.message, null)
                }
            })
            SET_MACROS_COMMAND -> try {
                val macros = args.getString(0)
                // Argument 0 must be JSON text for an object. JSONObject throws on anything else,
                // such as an array or malformed text, and that message goes to onSetMacros.
                val jsonObject = JSONObject(macros)
                root.setMacros(jsonObject, object : SetMacrosListener {
                    override fun onException(exception: BaseAPIException) {
                        this@ElementsPlayerViewManager.invokeCallback(root.id, SET_MACROS_CALLBACK, exception.message, null)
                    }
                })
            } catch (e: Exception) {
                this.invokeCallback(root.id, SET_MACROS_CALLBACK, e.message, null)
            }
            SET_PRE_ROLL_BREAK_COMMAND -> try {
                // Argument 0 is an integer break id passed straight to the player. A failed read
                // and a player failure both end on onSetPreRollBreak.
                val preRollBreakId = args.getInt(0)
                root.setPreRollBreak(preRollBreakId, object : SetPreRollBreakListener {
                    override fun onException(exception: BaseAPIException) {
                        this@ElementsPlayerViewManager.invokeCallback(root.id, SET_PRE_ROLL_BREAK_CALLBACK, exception.message, null)
                    }
                })
            } catch (e: Exception) {
                this.invokeCallback(root.id, SET_PRE_ROLL_BREAK_CALLBACK, e.message, null)
            }
            SET_POST_ROLL_BREAK_COMMAND -> try {
                // Same shape as the pre-roll branch, reporting on its own callback.
                val postRollBreakId = args.getInt(0)
                root.setPostRollBreak(postRollBreakId, object : SetPostRollBreakListener {
                    override fun onException(exception: BaseAPIException) {
                        this@ElementsPlayerViewManager.invokeCallback(root.id, SET_POST_ROLL_BREAK_CALLBACK, exception.message, null)
                    }
                })
            } catch (e: Exception) {
                invokeCallback(root.id, SET_POST_ROLL_BREAK_CALLBACK, e.message, null)
            }
            ADD_FRIENDLY_OBSTRUCTION_COMMAND -> try {
                // Arguments are: 0, the React tag of the view to register; 1, a purpose string
                // mapped by toObstructionPurpose; and 2, a free-text reason.
                val viewId = args.getInt(0)
                val obstructionPurpose = toObstructionPurpose(args.getString(1))
                val detailedReason = args.getString(2)

                // UIManagerType.DEFAULT looks the tag up in the default renderer's UI manager.
                val uiManager = UIManagerHelper.getUIManager(
                    context, UIManagerType.DEFAULT
                )

                // If no UI manager is found or the tag resolves to null, the let body is skipped
                // and no event is sent, so JS gets neither a success nor an error.
                uiManager?.resolveView(viewId)?.let {
                    root.addFriendlyObstruction(it, obstructionPurpose, detailedReason, object : AddFriendlyObstructionListener {
                        override fun onException(exception: BaseAPIException) {
                            this@ElementsPlayerViewManager.invokeCallback(root.id, ADD_FRIENDLY_OBSTRUCTION_CALLBACK, exception.message, null)
                        }
                    })
                }
            } catch (e: Exception) {
                invokeCallback(root.id, ADD_FRIENDLY_OBSTRUCTION_CALLBACK, e.message, null)
            }
            REMOVE_FRIENDLY_OBSTRUCTION_COMMAND -> try {
                // Only the tag is needed here; the view is resolved the same way as when adding.
                val viewId = args.getInt(0)

                val uiManager = UIManagerHelper.getUIManager(
                    context, UIManagerType.DEFAULT
                )

                // As with adding, a null UI manager or view skips the call without any event.
                uiManager?.resolveView(viewId)?.let {
                    root.removeFriendlyObstruction(it, object : RemoveFriendlyObstructionListener {
                        override fun onException(exception: BaseAPIException) {
                            this@ElementsPlayerViewManager.invokeCallback(root.id, REMOVE_FRIENDLY_OBSTRUCTION_CALLBACK, exception.message, null)
                        }
                    })
                }
            } catch (e: Exception) {
                invokeCallback(root.id, REMOVE_FRIENDLY_OBSTRUCTION_CALLBACK, e.message, null)
            }
            // A getter: success sends the details map and failure sends the message, both on
            // onGetVideoDetails.
            GET_VIDEO_DETAILS_COMMAND -> {
                root.getVideoDetails(object: GetVideoDetailsListener {
                    override fun onResult(result: VideoDescription) {
                        // Builds the result under VideoDetailsKeys. Keywords become a string
                        // array, so an empty keyword list yields an empty array rather than a
                        // missing key.
                        val map = Arguments.createMap()
                        map.putString(VideoDetailsKeys.DESCRIPTION, result.description)
                        map.putDouble(VideoDetailsKeys.DURATION, result.duration)
                        map.putString(VideoDetailsKeys.ID, result.id)
                        val keywordsList = Arguments.createArray()
                        result.keywords.forEach { keywordsList.pushString(it) }
                        map.putArray(VideoDetailsKeys.KEYWORDS, keywordsList)
                        map.putString(VideoDetailsKeys.TITLE, result.title)
                        map.putString(VideoDetailsKeys.URL, result.url)
                        invokeCallback(root.id, GET_VIDEO_DETAILS_CALLBACK, null, map)
                    }

                    // These listeners take ElementsAPIException rather than BaseAPIException;
                    // either way, only the message crosses to JS.
                    override fun onException(exception: ElementsAPIException) {
                        invokeCallback(root.id, GET_VIDEO_DETAILS_CALLBACK, exception.message, null)
                    }
                })
            }
            GET_VIDEO_CURRENT_POSITION_COMMAND -> {
                root.getVideoCurrentPosition(object : GetVideoCurrentPositionListener {
                    // A Double result reaches invokeCallback's Double branch; for example, 12.5
                    // arrives in JS as {result: 12.5}.
                    override fun onResult(result: Double) {
                        invokeCallback(root.id, GET_VIDEO_CURRENT_POSITION_CALLBACK, null, result)
                    }

                    override fun onException(exception: ElementsAPIException) {
                        invokeCallback(root.id, GET_VIDEO_CURRENT_POSITION_CALLBACK, exception.message, null)
                    }
                })
            }
            GET_VIDEO_DURATION_COMMAND -> {
                root.getVideoDuration(object: GetVideoDurationListener {
                    override fun onResult(result: Double) {
                        // Duration is reported the same way as position, as a Double under the
                        // result key.
                        invokeCallback(root.id, GET_VIDEO_DURATION_CALLBACK, null, result)
                    }

                    override fun onException(exception: ElementsAPIException) {
                        invokeCallback(root.id, GET_VIDEO_DURATION_CALLBACK, exception.message, null)
                    }
                })
            }
            GET_VIDEO_INDEX_COMMAND -> {
                root.getVideoIndex(object: GetVideoIndexListener {
                    // An Int result goes through putInt; for example, index 2 arrives as {result:
                    // 2}.
                    override fun onResult(result: Int) {
                        invokeCallback(root.id, GET_VIDEO_INDEX_CALLBACK, null, result)
                    }

                    override fun onException(exception: ElementsAPIException) {
                        invokeCallback(root.id, GET_VIDEO_INDEX_CALLBACK, exception.message, null)
                    }
                })
            }
            SET_VIDEO_INDEX_COMMAND -> try {
                // Argument 0 is the index to switch to. Only failures are reported, including a
                // failed read.
                val videoIndex = args.getInt(0)
                root.setVideoIndex(videoIndex, object : SetVideoIndexListener {
                    override fun onException(exception: ElementsAPIException) {
                        this@ElementsPlayerViewManager.invokeCallback(root.id, SET_VIDEO_INDEX_CALLBACK, exception.message, null)
                    }
                })
            } catch (e: Exception) {
                this.invokeCallback(root.id, SET_VIDEO_INDEX_CALLBACK, e.message, null)
            }
            GET_AVAILABLE_QUALITIES_COMMAND -> {
                root.getAvailableQualities(object: GetVideoAvailableQualitiesListener{
                    override fun onResult(result: List<VideoQuality>) {
                        // Each available quality is sent as its int value, in the order the player
                        // returned them. An empty list sends an empty array, not an error.
                        val array = Arguments.createArray()
                        result.forEach { array.pushInt(it.value) }
                        invokeCallback(root.id, GET_AVAILABLE_QUALITIES_CALLBACK, null, array)
                    }

                    override fun onException(exception: ElementsAPIException) {
                        invokeCallback(root.id, GET_AVAILABLE_QUALITIES_CALLBACK, exception.message, null)
                    }
                })
            }
            SET_AUTO_QUALITY_COMMAND -> {
                // Takes no argument and reports only failures.
                root.setAutoQuality(object : SetAutoQualityListener {
                    override fun onException(exception: ElementsAPIException) {
                        this@ElementsPlayerViewManager.invokeCallback(root.id, SET_AUTO_QUALITY_CALLBACK, exception.message, null)
                    }
                })
            }
            TOGGLE_FULLSCREEN_COMMAND -> {
                // Same shape as auto quality: no argument, failures only.
                root.toggleFullScreen(object : ToggleFullscreenListener {
                    override fun onException(exception: ElementsAPIException) {
                        this@ElementsPlayerViewManager.invokeCallback(root.id, TOGGLE_FULLSCREEN_CALLBACK, exception.message, null)
                    }
                })
            }
            TOGGLE_SUBTITLES_COMMAND -> try {
                // Argument 0 is the on/off flag. A non-boolean argument throws and is reported on
                // onToggleSubtitles.
                val isEnabled = args.getBoolean(0)
                root.toggleSubtitles(isEnabled, object : ToggleSubtitlesListener {
                    override fun onException(exception: ElementsAPIException) {
                        this@ElementsPlayerViewManager.invokeCallback(root.id, TOGGLE_SUBTITLES_CALLBACK, exception.message, null)
                    }
                })
            } catch (e: Exception) {
                this.invokeCallback(root.id, TOGGLE_SUBTITLES_CALLBACK, e.message, null)
            }
            GET_SUBTITLES_COMMAND -> {
                root.getSubtitles(object: GetSubtitlesListener{
                    override fun onResult(result: List<Track>) {
                        // Builds one map per track with TrackKeys and pushes the maps in the order
                        // the player returned the tracks.
                        val array = Arguments.createArray()
                        result.forEach {
                            val map = Arguments.createMap()
                            map.putString(TrackKeys.FILE, it.file)
                            // The type is written only when present, so JS sees no type key,
                            // rather than a null, for tracks without one.
                            it.type?.let { it1 -> map.putInt(TrackKeys.TYPE, it1.value) }
                            map.putString(TrackKeys.CODE, it.code)
                            map.putString(TrackKeys.TITLE, it.title)
                            array.pushMap(map)
                        }
                        invokeCallback(root.id, GET_SUBTITLES_CALLBACK, null, array)
                    }

                    override fun onException(exception: ElementsAPIException) {
                        invokeCallback(root.id, GET_SUBTITLES_CALLBACK, exception.message, null)
                    }
                })
            }
            SET_SUBTITLE_COMMAND -> {
                try {
                    // Argument 0 is a single track as JSON, decoded with the same lenient settings
                    // as the config. Malformed JSON, or a track missing a required field, throws
                    // and is reported on onSetSubtitle.
                    val trackJson = args.getString(0)
                    val json = Json {
                        ignoreUnknownKeys = true
                        explicitNulls = false
                        encodeDefaults = true
                    }
                    val track = json.decodeFromString<Track>(trackJson)
                    root.setSubtitle(track, object : SetSubtitleListener {
                        override fun onException(exception: ElementsAPIException) {
                            this@ElementsPlayerViewManager.invokeCallback(root.id, SET_SUBTITLE_CALLBACK, exception.message, null)
                        }
                    })
                } catch (e: Exception) {
                    this.invokeCallback(root.id, SET_SUBTITLE_CALLBACK, e.message, null)
                }
            }
            LISTEN_FOR_COMMAND -> {
                try {
                    // Arguments are: 0, the event type name; and 1, whether the player state
                    // should come with each event. Any exception from reading or converting them
                    // goes to onListenFor, and success sends nothing.
                    val eventTypeName = args.getString(0)
                    val returnPlayerState = args.getBoolean(1)
                    root.listenFor(EventType.fromString(eventTypeName), returnPlayerState);
                } catch (e: Exception) {
                    this.invokeCallback(root.id, LISTEN_FOR_CALLBACK, e.message, null)
                }
            }
            LISTEN_FOR_MORE_COMMAND -> {
                try {
                    // A missing or null array fails the ReadableArray null check, which is reported
                    // through onListenForMore. An empty array passes an empty list.
                    val eventTypeNames: ReadableArray = args.getArray(0)
                    // Names are converted in array order and collected before the player is
                    // called. If converting any name throws, listenForMore is never reached and
                    // the whole batch is dropped.
                    val eventsTypes = ArrayList<EventType>()
                    for (i in 0 until eventTypeNames.size()) {
                        eventsTypes.add(EventType.fromString(eventTypeNames.getString(i)))
                    }

                    root.listenForMore(eventsTypes);
                } catch (e: Exception) {
                    this.invokeCallback(root.id, LISTEN_FOR_MORE_CALLBACK, e.message, null)
                }
            }
            LISTEN_FOR_ALL_EVENTS_COMMAND -> {
                // Takes no arguments and has no callback, so nothing is reported back.
                root.listenForAllEvents();
            }
            REMOVE_COMMAND -> {
                try {
                    // Removes the subscription for one event type. Only failures are reported, on
                    // onRemove.
                    val eventTypeName = args.getString(0)
                    root.remove(EventType.fromString(eventTypeName));
                } catch (e: Exception) {
                    this.invokeCallback(root.id, REMOVE_CALLBACK, e.message, null)
                }
            }
            REMOVE_ALL_EVENTS_COMMAND -> {
                // Like listenForAllEvents, this takes no arguments and has no callback.
                root.removeAllEvents();
            }
        }
    }

    /**
     * Sends one event for a command outcome. An error wins over any result and is sent as {error:
     * message}. Otherwise the result goes under the result key by its runtime type, checked in
     * order as Boolean, Int, Double, array, map, then String. A null result, or one of any other
     * type, sends no event at all. So does an error with a null message, because it falls through
     * to the result checks with a null result.
     */
    private fun invokeCallback(viewId: Int, callbackName: String, error: String?, result: Any?) {
        val map = Arguments.createMap()
        if (error != null) {
            map.putString(ERROR_KEY, error)
            context.getJSModule(RCTEventEmitter::class.java).receiveEvent(viewId, callbackName, map)
            return
        }

        // The only Boolean passed here is the true success flag from setElementsConfig.
        if (result is Boolean) {
            map.putBoolean(RESULT_KEY, result)
            context.getJSModule(RCTEventEmitter::class.java).receiveEvent(viewId, callbackName, map)
            return
        }

        // Reached by getVideoIndex, and by getQuality when the quality value is an Int.
        if (result is Int) {
            map.putInt(RESULT_KEY, result)
            context.getJSModule(RCTEventEmitter::class.java).receiveEvent(viewId, callbackName, map)
            return
        }

        if (result is Double) {
            map.putDouble(RESULT_KEY, result)
            context.getJSModule(RCTEventEmitter::class.java).receiveEvent(viewId, callbackName, map)
            return
        }

        // Arrays built with Arguments.createArray, such as the quality list and the subtitle
        // tracks, match here because a writable array is also a ReadableArray.
        if (result is ReadableArray) {
            map.putArray(RESULT_KEY, result)
            context.getJSModule(RCTEventEmitter::class.java).receiveEvent(viewId, callbackName, map)
            return
        }

        // The video details map matches here for the same reason: a writable map is also a
        // ReadableMap.
        if (result is ReadableMap) {
            map.putMap(RESULT_KEY, result)
            context.getJSModule(RCTEventEmitter::class.java).receiveEvent(viewId, callbackName, map)
            return
        }

        if (result is String) {
            map.putString(RESULT_KEY, result)
            context.getJSModule(RCTEventEmitter::class.java).receiveEvent(viewId, callbackName, map)
            return
        }
    }

    /**
     * Forwards a player event as onPlayerEvent with a one-entry map keyed by the event type's
     * string value. For example, an event whose value is x with data {a: 1} arrives as {x: {a:
     * 1}}, so JS tells events apart by that single key.
     */
    private fun onPlayerEvent(playerEvent: PlayerEvent, viewId: Int) {
        val event: EventType = playerEvent.eventType
        val name = event.value

        val map = Arguments.createMap()
        // Converts the event data into a native map that can cross the bridge inside the outer
        // map.
        val data = Arguments.makeNativeMap(playerEvent.data)
        map.putMap(name, data)
        context.getJSModule(RCTEventEmitter::class.java).receiveEvent(viewId, ON_PLAYER_EVENT_CALLBACK, map)
    }

    /**
     * Maps the purpose strings sent by JS to the enum. The match is exact and case-sensitive, and
     * any other string, such as VideoControls, falls back to OTHER.
     */
    private fun toObstructionPurpose(purpose: String): ObstructionPurpose {
        return when (purpose) {
            "other" -> ObstructionPurpose.OTHER
            "videoControls" -> ObstructionPurpose.VIDEO_CONTROLS
            "notVisible" -> ObstructionPurpose.NOT_VISIBLE
            "closeAd" -> ObstructionPurpose.CLOSE_AD
            else -> ObstructionPurpose.OTHER
        }
    }

    /**
     * The name under which this view is registered; the JS side must request a native component
     * with exactly this name.
     */
    override fun getName(): String {
        return "RCTElementsPlayer"
    }
}
