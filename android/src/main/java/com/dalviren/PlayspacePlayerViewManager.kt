/*
 * Bridges a native Playspace video player into React Native as a view component named
 * RCTPlayspacePlayer. JavaScript sends commands that arrive in receiveCommand as a numeric id plus
 * an argument array. Each branch unpacks its arguments and calls the matching PlayspacePlayer
 * method; when the player reports a result or an exception, invokeCallback turns it into a
 * bubbling event. Events that the player raises itself take a separate path: createViewInstance
 * hooks each player so that onPlayerEvent forwards them under a single onPlayerEvent name. Command
 * ids, callback names and payload keys all live in the companion object and are shared by
 * getCommandsMap, getExportedCustomBubblingEventTypeConstants and the dispatch code.
 */
package com.dalviren

import com.cnx.connatixplayersdk.external.AddFriendlyObstructionListener
import com.cnx.connatixplayersdk.external.BaseAPIException
import com.cnx.connatixplayersdk.external.DisableAdvertisingListener
import com.cnx.connatixplayersdk.external.EnableAdvertisingListener
import com.cnx.connatixplayersdk.external.EventType
import com.cnx.connatixplayersdk.external.GetLayoutListener
import com.cnx.connatixplayersdk.external.GetQualityListener
import com.cnx.connatixplayersdk.external.GetStoryIdListener
import com.cnx.connatixplayersdk.external.GetStoryMetadataListener
import com.cnx.connatixplayersdk.external.GetStoryPositionListener
import com.cnx.connatixplayersdk.external.GetStoryTimelineListener
import com.cnx.connatixplayersdk.external.ObstructionPurpose
import com.cnx.connatixplayersdk.external.PauseListener
import com.cnx.connatixplayersdk.external.PlayListener
import com.cnx.connatixplayersdk.external.PlayerEvent
import com.cnx.connatixplayersdk.external.PlayspaceAPIException
import com.cnx.connatixplayersdk.external.PlayspaceConfig
import com.cnx.connatixplayersdk.external.PlayspacePlayer
import com.cnx.connatixplayersdk.external.RemoveFriendlyObstructionListener
import com.cnx.connatixplayersdk.external.SetCtaLabelListener
import com.cnx.connatixplayersdk.external.SetLayoutListener
import com.cnx.connatixplayersdk.external.SetMacrosListener
import com.cnx.connatixplayersdk.external.SetPostRollBreakListener
import com.cnx.connatixplayersdk.external.SetPreRollBreakListener
import com.cnx.connatixplayersdk.external.SetQualityListener
import com.cnx.connatixplayersdk.external.SetStoryPositionListener
import com.cnx.connatixplayersdk.external.SetVolumeListener
import com.cnx.connatixplayersdk.external.StoryLayout
import com.cnx.connatixplayersdk.external.StoryMetadata
import com.cnx.connatixplayersdk.external.VideoQuality
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.common.UIManagerType
import com.facebook.react.uimanager.events.RCTEventEmitter

import kotlinx.serialization.json.Json

import org.json.JSONObject

/**
 * The application context is kept rather than a per-view themed context, so every view instance
 * emits events through the same RCTEventEmitter module and resolves other views through the same
 * UI manager.
 */
class PlayspacePlayerViewManager(private val context: ReactApplicationContext) :
    SimpleViewManager<PlayspacePlayer>() {

    /**
     * This is the name under which the view is registered with React Native; JavaScript must refer
     * to the component by this exact string.
     */
    override fun getName(): String {
        return "RCTPlayspacePlayer"
    }

    /**
     * Creates one player per JS component instance, passing null for the XML attribute set. The
     * event hook is installed before the view is returned, so the player forwards events from its
     * first use.
     */
    override fun createViewInstance(reactContext: ThemedReactContext): PlayspacePlayer {
        val player = PlayspacePlayer(reactContext, null)
        player.setOnPlayerEvent {
            // player.id is read each time an event fires rather than captured here. React Native
            // assigns the view its React tag after createViewInstance returns, and that tag is
            // what routes the event to the right JS component.
            onPlayerEvent(it, player.id)
        }
        return player
    }

    /**
     * Exposes each JS command name with the integer id that receiveCommand switches on. A command
     * added here also needs a branch in receiveCommand, because an id with no branch is accepted
     * but does nothing. The map is rebuilt on every call.
     */
    override fun getCommandsMap(): MutableMap<String, Int> {
        return mutableMapOf<String, Int>(
            SET_PLAYSPACE_CONFIG_METHOD to SET_PLAYSPACE_CONFIG_COMMAND,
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
            GET_STORY_POSITION_METHOD to GET_STORY_POSITION_COMMAND,
            SET_STORY_POSITION_METHOD to SET_STORY_POSITION_COMMAND,
            GET_STORY_ID_METHOD to GET_STORY_ID_COMMAND,
            GET_STORY_TIMELINE_METHOD to GET_STORY_TIMELINE_COMMAND,
            GET_LAYOUT_METHOD to GET_LAYOUT_COMMAND,
            SET_LAYOUT_METHOD to SET_LAYOUT_COMMAND,
            SET_CTA_LABEL_METHOD to SET_CTA_LABEL_COMMAND,
            GET_STORY_METADATA_METHOD to GET_STORY_METADATA_COMMAND,
            LISTEN_FOR_METHOD to LISTEN_FOR_COMMAND,
            LISTEN_FOR_MORE_METHOD to LISTEN_FOR_MORE_COMMAND,
            LISTEN_FOR_ALL_EVENTS_METHOD to LISTEN_FOR_ALL_EVENTS_COMMAND,
            REMOVE_METHOD to REMOVE_COMMAND,
            REMOVE_ALL_EVENTS_METHOD to REMOVE_ALL_EVENTS_COMMAND
        )
    }

    /**
     * Registers every event name this manager emits as a bubbling event whose JS handler prop has
     * the same name, so a PLAY_CALLBACK event reaches an onPlay prop. stopPlayer,
     * listenForAllEvents and removeAllEvents have no entry because their branches never report
     * anything. onPlayerEvent is included for forwarded player events. Any new name passed to
     * invokeCallback must be added here too, or JS has no prop bound to it.
     */
    override fun getExportedCustomBubblingEventTypeConstants(): MutableMap<String, Any> {
        return mutableMapOf(
            SET_PLAYSPACE_CONFIG_CALLBACK to MapBuilder.of(PHASED_REGISTRATION_NAMES, MapBuilder.of(
                BUBBLED, SET_PLAYSPACE_CONFIG_CALLBACK)
            ),
            PLAY_CALLBACK to MapBuilder.of(PHASED_REGISTRATION_NAMES, MapBuilder.of(
                BUBBLED, PLAY_CALLBACK)
            ),
            PAUSE_CALLBACK to MapBuilder.of(PHASED_REGISTRATION_NAMES, MapBuilder.of(
                BUBBLED, PAUSE_CALLBACK)
            ),
            SET_VOLUME_CALLBACK to MapBuilder.of(PHASED_REGISTRATION_NAMES, MapBuilder.of(
                BUBBLED, SET_VOLUME_CALLBACK)
            ),
            SET_QUALITY_CALLBACK to MapBuilder.of(PHASED_REGISTRATION_NAMES, MapBuilder.of(
                BUBBLED, SET_QUALITY_CALLBACK)
            ),
            GET_QUALITY_CALLBACK to MapBuilder.of(PHASED_REGISTRATION_NAMES, MapBuilder.of(
                BUBBLED, GET_QUALITY_CALLBACK)
            ),
            DISABLE_ADVERTISING_CALLBACK to MapBuilder.of(PHASED_REGISTRATION_NAMES, MapBuilder.of(
                BUBBLED, DISABLE_ADVERTISING_CALLBACK)
            ),
            ENABLE_ADVERTISING_CALLBACK to MapBuilder.of(PHASED_REGISTRATION_NAMES, MapBuilder.of(
                BUBBLED, ENABLE_ADVERTISING_CALLBACK)
            ),
            SET_MACROS_CALLBACK to MapBuilder.of(PHASED_REGISTRATION_NAMES, MapBuilder.of(
                BUBBLED, SET_MACROS_CALLBACK)
            ),
            SET_PRE_ROLL_BREAK_CALLBACK to MapBuilder.of(PHASED_REGISTRATION_NAMES, MapBuilder.of(
                BUBBLED, SET_PRE_ROLL_BREAK_CALLBACK)
            ),
            SET_POST_ROLL_BREAK_CALLBACK to MapBuilder.of(PHASED_REGISTRATION_NAMES, MapBuilder.of(
                BUBBLED, SET_POST_ROLL_BREAK_CALLBACK)
            ),
            ADD_FRIENDLY_OBSTRUCTION_CALLBACK to MapBuilder.of(PHASED_REGISTRATION_NAMES, MapBuilder.of(
                BUBBLED, ADD_FRIENDLY_OBSTRUCTION_CALLBACK)
            ),
            REMOVE_FRIENDLY_OBSTRUCTION_CALLBACK to MapBuilder.of(PHASED_REGISTRATION_NAMES, MapBuilder.of(
                BUBBLED, REMOVE_FRIENDLY_OBSTRUCTION_CALLBACK)
            ),
            GET_STORY_POSITION_CALLBACK to MapBuilder.of(PHASED_REGISTRATION_NAMES, MapBuilder.of(
                BUBBLED, GET_STORY_POSITION_CALLBACK)
            ),
            SET_STORY_POSITION_CALLBACK to MapBuilder.of(PHASED_REGISTRATION_NAMES, MapBuilder.of(
                BUBBLED, SET_STORY_POSITION_CALLBACK)
            ),
            GET_STORY_ID_CALLBACK to MapBuilder.of(PHASED_REGISTRATION_NAMES, MapBuilder.of(
                BUBBLED, GET_STORY_ID_CALLBACK)
            ),
            GET_STORY_TIMELINE_CALLBACK to MapBuilder.of(PHASED_REGISTRATION_NAMES, MapBuilder.of(
                BUBBLED, GET_STORY_TIMELINE_CALLBACK)
            ),
            GET_LAYOUT_CALLBACK to MapBuilder.of(PHASED_REGISTRATION_NAMES, MapBuilder.of(
                BUBBLED, GET_LAYOUT_CALLBACK)
            ),
            SET_LAYOUT_CALLBACK to MapBuilder.of(PHASED_REGISTRATION_NAMES, MapBuilder.of(
                BUBBLED, SET_LAYOUT_CALLBACK)
            ),
            SET_CTA_LABEL_CALLBACK to MapBuilder.of(PHASED_REGISTRATION_NAMES, MapBuilder.of(
                BUBBLED, SET_CTA_LABEL_CALLBACK)
            ),
            GET_STORY_METADATA_CALLBACK to MapBuilder.of(PHASED_REGISTRATION_NAMES, MapBuilder.of(
                BUBBLED, GET_STORY_METADATA_CALLBACK)
            ),
            LISTEN_FOR_CALLBACK to MapBuilder.of(PHASED_REGISTRATION_NAMES, MapBuilder.of(
                BUBBLED, LISTEN_FOR_CALLBACK)
            ),
            LISTEN_FOR_MORE_CALLBACK to MapBuilder.of(PHASED_REGISTRATION_NAMES, MapBuilder.of(
                BUBBLED, LISTEN_FOR_MORE_CALLBACK)
            ),
            REMOVE_CALLBACK to MapBuilder.of(PHASED_REGISTRATION_NAMES, MapBuilder.of(
                BUBBLED, REMOVE_CALLBACK)
            ),
            ON_PLAYER_EVENT_CALLBACK to MapBuilder.of(PHASED_REGISTRATION_NAMES, MapBuilder.of(
                BUBBLED, ON_PLAYER_EVENT_CALLBACK)
            )
        )
    }

    /**
     * Runs every command for one player view. Most branches follow one pattern: arguments are read
     * from args by position, and the player call gets a listener whose onException sends {error:
     * message} under the command's callback name. A try/catch around the branch sends the same
     * shape for argument or parsing failures. Setter-style commands report nothing on success;
     * only the getters and setPlayspaceConfig send a result.
     */
    override fun receiveCommand(
        root: PlayspacePlayer,
        commandId: String?,
        args: ReadableArray?,
    ) {
        super.receiveCommand(root, commandId, args)
        // When args is null the whole dispatch is skipped. That includes commands such as
        // stopPlayer that read no arguments, so they only run when an array, even an empty one, is
        // passed.
        args?.let {
            // The string id is parsed to Int and compared with the *_COMMAND constants; an id that
            // matches no branch falls through without any effect or callback.
            when (commandId?.toInt()) {
                SET_PLAYSPACE_CONFIG_COMMAND -> {
                    try {
                        // Argument 0 is the whole config serialized as one JSON string. getString
                        // on a missing index or a wrong type throws and lands in the catch below.
                        val configString: String = args.getString(0)
                        // A fresh decoder is built per call. ignoreUnknownKeys lets JS send fields
                        // that PlayspaceConfig does not declare, and isLenient accepts relaxed
                        // JSON such as unquoted keys or values. Decoding therefore fails only on
                        // structural errors or on missing required fields.
                        val json = Json {
                            ignoreUnknownKeys = true
                            isLenient = true
                        }
                        // decodeFromString throws on malformed input, and when it does, setConfig
                        // is never called.
                        val config = json.decodeFromString<PlayspaceConfig>(configString)
                        // The SDK version string is written after decoding, so a value sent from
                        // JS in the config is overwritten. It is written before setConfig so that
                        // the player receives it with the rest of the settings.
                        config._appSettings.reactNativeSdkVersion = "2.4.6"
                        root.setConfig(config)
                        // This is the only setter that reports success, with {result: true}.
                        // Because Boolean is tested before the other types in invokeCallback, JS
                        // receives a boolean.
                        invokeCallback(root.id, SET_PLAYSPACE_CONFIG_CALLBACK, null, true)
                    } catch (e: Exception) {
                        // Failures in reading, decoding or setConfig are all reported with the
                        // exception's message.
                        invokeCallback(root.id, SET_PLAYSPACE_CONFIG_CALLBACK, e.message, null)
                    }
                }
                STOP_PLAYER_COMMAND -> {
                    // Takes no arguments and has no listener or callback, so neither success nor
                    // failure reaches JS.
                    root.stopPlayer()
                }
                PLAY_COMMAND -> {
                    // Only failures are reported; a successful play produces no event from this
                    // branch. pause below works the same way.
                    root.play(object : PlayListener {
                        override fun onException(exception: BaseAPIException) {
                            invokeCallback(root.id, PLAY_CALLBACK, exception.message, null)
                        }
                    })
                }
                PAUSE_COMMAND -> {
                    root.pause(object : PauseListener {
                        override fun onException(exception: BaseAPIException) {
                            invokeCallback(root.id, PAUSE_CALLBACK, exception.message, null)
                        }
                    })
                }
                SET_VOLUME_COMMAND -> {
                    try {
                        // JS numbers arrive as Double and the value is narrowed to Float, so 0.5
                        // becomes 0.5f. There is no range check here; any limit is left to
                        // setVolume.
                        val volume = args.getDouble(0)
                        root.setVolume(volume.toFloat(), object : SetVolumeListener {
                            override fun onException(exception: BaseAPIException) {
                                invokeCallback(root.id, SET_VOLUME_CALLBACK, exception.message, null)
                            }
                        })
                    } catch (e: Exception) {
                        // getDouble on a missing or non-numeric argument throws, and the catch
                        // reports it under onSetVolume.
                        invokeCallback(root.id, SET_VOLUME_CALLBACK, e.message, null)
                    }
                }
                SET_QUALITY_COMMAND -> {
                    try {
                        // The quality travels as an integer code and is turned into a VideoQuality
                        // by fromInt. Anything that fromInt or setQuality throws synchronously is
                        // caught and reported.
                        val qualityNumber = args.getInt(0)
                        root.setQuality(VideoQuality.fromInt(qualityNumber), object : SetQualityListener {
                            override fun onException(exception: BaseAPIException) {
                                invokeCallback(root.id, SET_QUALITY_CALLBACK, exception.message, null)
                            }
                        })
                    } catch (e: Exception) {
                        invokeCallback(root.id, SET_QUALITY_CALLBACK, e.message, null)
                    }
                }
                GET_QUALITY_COMMAND -> {
                    root.getQuality(object : GetQualityListener {
                        override fun onResult(videoQuality: VideoQuality) {
                            // The result is videoQuality.value, and invokeCallback picks the put
                            // method from its runtime type, so JS receives {result: value}.
                            invokeCallback(root.id, GET_QUALITY_CALLBACK, null, videoQuality.value)
                        }

                        override fun onException(exception: BaseAPIException) {
                            invokeCallback(root.id, GET_QUALITY_CALLBACK, exception.message, null)
                        }
                    })
                }
                DISABLE_ADVERTISING_COMMAND -> {
                    // Like play and pause, both advertising toggles report only failures.
                    root.disableAdvertising(object : DisableAdvertisingListener {
                        override fun onException(exception: BaseAPIException) {
                            invokeCallback(root.id, DISABLE_ADVERTISING_CALLBACK, exception.message, null)
                        }
                    })
                }
                ENABLE_ADVERTISING_COMMAND -> {
                    root.enableAdvertising(object : EnableAdvertisingListener {
                        override fun onException(exception: BaseAPIException) {
                            invokeCallback(root.id, ENABLE_ADVERTISING_CALLBACK, exception.message, null)
                        }
                    })
                }
                SET_MACROS_COMMAND -> {
                    try {
                        val macrosString: String = args.getString(0)
                        // The macros come as a JSON object string and are parsed with org.json.
                        // Malformed text throws JSONException, which the catch reports before
                        // setMacros is ever called.
                        val macros = JSONObject(macrosString)
                        root.setMacros(macros, object : SetMacrosListener {
                            override fun onException(exception: BaseAPIException) {
                                invokeCallback(root.id, SET_MACROS_CALLBACK, exception.message, null)
                            }
                        })
                    } catch (e: Exception) {
                        invokeCallback(root.id, SET_MACROS_CALLBACK, e.message, null)
                    }
                }
                SET_PRE_ROLL_BREAK_COMMAND -> {
                    try {
                        // setPreRollBreak and setPostRollBreak each take a single integer position
                        // from argument 0 and report only failures.
                        val position = args.getInt(0)
                        root.setPreRollBreak(position, object : SetPreRollBreakListener {
                            override fun onException(exception: BaseAPIException) {
                                invokeCallback(root.id, SET_PRE_ROLL_BREAK_CALLBACK, exception.message, null)
                            }
                        })
                    } catch (e: Exception) {
                        invokeCallback(root.id, SET_PRE_ROLL_BREAK_CALLBACK, e.message, null)
                    }
                }
                SET_POST_ROLL_BREAK_COMMAND -> {
                    try {
                        val position = args.getInt(0)
                        root.setPostRollBreak(position, object : SetPostRollBreakListener {
                            override fun onException(exception: BaseAPIException) {
                                invokeCallback(root.id, SET_POST_ROLL_BREAK_CALLBACK, exception.message, null)
                            }
                        })
                    } catch (e: Exception) {
                        invokeCallback(root.id, SET_POST_ROLL_BREAK_CALLBACK, e.message, null)
                    }
                }
                ADD_FRIENDLY_OBSTRUCTION_COMMAND -> {
                    try {
                        // Argument 0 is the React tag of another RN view, argument 1 a purpose
                        // name and argument 2 a free-text description. The purpose string goes
                        // through toObstructionPurpose, so an unknown name becomes OTHER instead
                        // of failing.
                        val reactNativeViewId = args.getInt(0)
                        val purposeString: String = args.getString(1)
                        val purpose = purposeString.toObstructionPurpose()
                        val description: String = args.getString(2)

                        // The tag is resolved to a native View through the default (legacy
                        // renderer) UI manager. If either the manager or the view is null, the
                        // branch ends without calling the player and without any callback, so JS
                        // sees no error.
                        val uiManager = UIManagerHelper.getUIManager(context, UIManagerType.DEFAULT)
                        uiManager?.let {
                            val view = it.resolveView(reactNativeViewId)
                            view?.let { view ->
                                root.addFriendlyObstruction(view, purpose, description, object :
                                    AddFriendlyObstructionListener {
                                    override fun onException(exception: BaseAPIException) {
                                        invokeCallback(root.id, ADD_FRIENDLY_OBSTRUCTION_CALLBACK, exception.message, null)
                                    }
                                })
                            }
                        }
                    } catch (e: Exception) {
                        // Errors from reading the three arguments or from resolveView are reported
                        // here under onAddFriendlyObstruction.
                        invokeCallback(root.id, ADD_FRIENDLY_OBSTRUCTION_CALLBACK, e.message, null)
                    }
                }
                REMOVE_FRIENDLY_OBSTRUCTION_COMMAND -> {
                    try {
                        // Mirrors addFriendlyObstruction: only the tag is needed, and an
                        // unresolved manager or view ends the branch silently.
                        val reactNativeViewId = args.getInt(0)

                        val uiManager = UIManagerHelper.getUIManager(context, UIManagerType.DEFAULT)
                        uiManager?.let {
                            val view = it.resolveView(reactNativeViewId)
                            view?.let { view ->
                                root.removeFriendlyObstruction(view, object :
                                    RemoveFriendlyObstructionListener {
                                    override fun onException(exception: BaseAPIException) {
                                        invokeCallback(root.id, REMOVE_FRIENDLY_OBSTRUCTION_CALLBACK, exception.message, null)
                                    }
                                })
                            }
                        }
                    } catch (e: Exception) {
                        invokeCallback(root.id, REMOVE_FRIENDLY_OBSTRUCTION_CALLBACK, e.message, null)
                    }
                }
                GET_STORY_POSITION_COMMAND -> {
                    // The story commands declare PlayspaceAPIException in their listeners instead
                    // of BaseAPIException, but report its message in the same {error} shape.
                    root.getStoryPosition(object : GetStoryPositionListener {
                        override fun onResult(currentStoryPosition: Int) {
                            // currentStoryPosition is an Int, so it takes the Int branch of
                            // invokeCallback and arrives as {result: position}.
                            invokeCallback(root.id, GET_STORY_POSITION_CALLBACK, null, currentStoryPosition)
                        }

                        override fun onException(exception: PlayspaceAPIException) {
                            invokeCallback(root.id, GET_STORY_POSITION_CALLBACK, exception.message, null)
                        }
                    })
                }
                SET_STORY_POSITION_COMMAND -> {
                    try {
                        val position = args.getInt(0)
                        root.setStoryPosition(position, object: SetStoryPositionListener {
                            override fun onException(exception: PlayspaceAPIException) {
                                invokeCallback(root.id, SET_STORY_POSITION_CALLBACK, exception.message, null)
                            }
                        })
                    } catch (e: Exception) {
                        invokeCallback(root.id, SET_STORY_POSITION_CALLBACK, e.message, null)
                    }
                }
                GET_STORY_ID_COMMAND -> {
                    root.getStoryId(object : GetStoryIdListener {
                        override fun onResult(storyId: String) {
                            invokeCallback(root.id, GET_STORY_ID_CALLBACK, null, storyId)
                        }

                        override fun onException(exception: PlayspaceAPIException) {
                            invokeCallback(root.id, GET_STORY_ID_CALLBACK, exception.message, null)
                        }
                    })
                }
                GET_STORY_TIMELINE_COMMAND -> {
                    root.getStoryTimeline(object : GetStoryTimelineListener {
                        // The timeline is copied into a WritableArray in list order, because
                        // invokeCallback only forwards arrays that are a ReadableArray. For
                        // example, [0, 15, 30] becomes {result: [0, 15, 30]}, and an empty list
                        // gives an empty array.
                        override fun onResult(storyTimeline: List<Int>) {
                            val resultArray = Arguments.createArray()
                            for (listItem in storyTimeline) {
                                resultArray.pushInt(listItem)
                            }
                            invokeCallback(root.id, GET_STORY_TIMELINE_CALLBACK, null, resultArray)
                        }

                        override fun onException(exception: PlayspaceAPIException) {
                            invokeCallback(root.id, GET_STORY_TIMELINE_CALLBACK, exception.message, null)
                        }
                    })
                }
                GET_LAYOUT_COMMAND -> {
                    root.getLayout(object : GetLayoutListener {
                        override fun onResult(layout: StoryLayout) {
                            // layout.value is forwarded like the quality value: its runtime type
                            // decides which put method invokeCallback uses.
                            invokeCallback(root.id, GET_LAYOUT_CALLBACK, null, layout.value)
                        }

                        override fun onException(exception: PlayspaceAPIException) {
                            invokeCallback(root.id, GET_LAYOUT_CALLBACK, exception.message, null)
                        }
                    })
                }
                SET_LAYOUT_COMMAND -> {
                    try {
                        // The layout travels as an integer code converted by StoryLayout.fromInt.
                        // An exception from the conversion is caught like any other argument
                        // error.
                        val layoutNumber = args.getInt(0)
                        root.setLayout(StoryLayout.fromInt(layoutNumber), object : SetLayoutListener {
                            override fun onException(exception: PlayspaceAPIException) {
                                invokeCallback(root.id, SET_LAYOUT_CALLBACK, exception.message, null)
                            }
                        })
                    } catch (e: Exception) {
                        invokeCallback(root.id, SET_LAYOUT_CALLBACK, e.message, null)
                    }
                }
                SET_CTA_LABEL_COMMAND -> {
                    try {
                        // Argument 0 is the index of the story item whose call-to-action label
                        // changes, and argument 1 is the new label text.
                        val itemIndex = args.getInt(0)
                        val ctaLabel: String = args.getString(1)
                        root.setCtaLabel(itemIndex, ctaLabel, object : SetCtaLabelListener {
                            override fun onException(exception: PlayspaceAPIException) {
                                invokeCallback(root.id, SET_CTA_LABEL_CALLBACK, exception.message, null)
                            }
                        })
                    } catch (e: Exception) {
                        invokeCallback(root.id, SET_CTA_LABEL_CALLBACK, e.message, null)
                    }
                }
                GET_STORY_METADATA_COMMAND -> {
                    root.getStoryMetadata(object : GetStoryMetadataListener {
                        override fun onResult(storyMetadata: List<StoryMetadata>) {
                            // Each StoryMetadata is flattened into its own map keyed by
                            // StoryMetadataKeys, and the array keeps list order.
                            val resultArray = Arguments.createArray()
                            for (listItem in storyMetadata) {
                                val resultMap = Arguments.createMap()
                                // Destructuring is positional: it takes component1 to component3
                                // of StoryMetadata. The local names are only correct while those
                                // components are title, duration and clickUrl, in that order.
                                val (title, duration, clickUrl) = listItem
                                resultMap.putString(StoryMetadataKeys.TITLE, title)
                                // duration is nullable, and when it is absent its key is left out
                                // rather than sent as null. An item without a duration therefore
                                // arrives as a map with only title and clickUrl.
                                duration?.let {
                                    resultMap.putInt(StoryMetadataKeys.DURATION, it)
                                }
                                resultMap.putString(StoryMetadataKeys.CLICK_URL, clickUrl)
                                resultArray.pushMap(resultMap)
                            }
                            invokeCallback(root.id, GET_STORY_METADATA_CALLBACK, null, resultArray)
                        }

                        override fun onException(exception: PlayspaceAPIException) {
                            invokeCallback(root.id, GET_STORY_METADATA_CALLBACK, exception.message, null)
                        }
                    })
                }
                LISTEN_FOR_COMMAND -> {
                    try {
                        // Argument 0 is an event type name resolved by EventType.fromString, and
                        // argument 1 is a flag passed through as listenFor's second parameter.
                        // Only failures in reading or resolving these reach onListenFor; a
                        // successful call sends nothing.
                        val eventType: String = args.getString(0)
                        val enableCallback = args.getBoolean(1)
                        root.listenFor(EventType.fromString(eventType), enableCallback)
                    } catch (e: Exception) {
                        invokeCallback(root.id, LISTEN_FOR_CALLBACK, e.message, null)
                    }
                }
                LISTEN_FOR_MORE_COMMAND -> {
                    try {
                        // Names are converted one at a time in array order. If any entry throws,
                        // the catch runs before listenForMore is called, so none of the list is
                        // registered.
                        val eventTypes: ReadableArray = args.getArray(0)
                        val eventsList = mutableListOf<EventType>()
                        for (i in 0 until eventTypes.size()) {
                            val eventType: String = eventTypes.getString(i)
                            eventsList.add(EventType.fromString(eventType))
                        }
                        root.listenForMore(eventsList)
                    } catch (e: Exception) {
                        invokeCallback(root.id, LISTEN_FOR_MORE_CALLBACK, e.message, null)
                    }
                }
                LISTEN_FOR_ALL_EVENTS_COMMAND -> {
                    // Takes no arguments and has no callback; removeAllEvents below behaves the
                    // same way.
                    root.listenForAllEvents()
                }
                REMOVE_COMMAND -> {
                    try {
                        val eventType: String = args.getString(0)
                        // Takes a single event type name, like listenFor. Only failures in reading
                        // or resolving it are reported, via onRemove.
                        root.remove(EventType.fromString(eventType))
                    } catch (e: Exception) {
                        invokeCallback(root.id, REMOVE_CALLBACK, e.message, null)
                    }
                }
                REMOVE_ALL_EVENTS_COMMAND -> {
                    root.removeAllEvents()
                }
            }
        }
    }

    /**
     * This function is used to invoke the JS callback from the Kotlin player.
     * @param viewId The id of the view that receives the event.
     * @param callbackName The name of the callback function to invoke.
     * @param errorResponse The response to send back to the callback function in case of failure.
     * @param successResponse The response to send back to the callback function in case of success.
     */
    private fun invokeCallback(
        viewId: Int,
        callbackName: String,
        errorResponse: String?,
        successResponse: Any?,
    ) {
        // One fresh map per call carries exactly one key: ERROR_KEY on failure or RESULT_KEY on
        // success.
        val event = Arguments.createMap()

        // Branch order sets priority: a non-null errorResponse wins over any success value, and
        // Boolean is checked before the numeric types. If both arguments are null, or
        // successResponse has a type not listed (for example Long or Float), no branch matches and
        // nothing is sent. The same happens when a caught exception's message is null.
        when {
            errorResponse != null -> {
                event.putString(ERROR_KEY, errorResponse)
                // Events are addressed by view id through RCTEventEmitter. They reach the
                // component whose React tag equals viewId, under the prop named by callbackName.
                context.getJSModule(RCTEventEmitter::class.java)
                    .receiveEvent(viewId, callbackName, event)
            }

            successResponse is Boolean -> {
                event.putBoolean(RESULT_KEY, successResponse)
                context.getJSModule(RCTEventEmitter::class.java)
                    .receiveEvent(viewId, callbackName, event)
            }

            // For example, invokeCallback(tag, GET_STORY_POSITION_CALLBACK, null, 3) lands here
            // and sends {result: 3}.
            successResponse is Int -> {
                event.putInt(RESULT_KEY, successResponse)
                context.getJSModule(RCTEventEmitter::class.java)
                    .receiveEvent(viewId, callbackName, event)
            }

            successResponse is Double -> {
                event.putDouble(RESULT_KEY, successResponse)
                context.getJSModule(RCTEventEmitter::class.java)
                    .receiveEvent(viewId, callbackName, event)
            }

            // This branch carries the arrays built for the story timeline and story metadata
            // results.
            successResponse is ReadableArray -> {
                event.putArray(RESULT_KEY, successResponse)
                context.getJSModule(RCTEventEmitter::class.java)
                    .receiveEvent(viewId, callbackName, event)
            }

            successResponse is ReadableMap -> {
                event.putMap(RESULT_KEY, successResponse)
                context.getJSModule(RCTEventEmitter::class.java)
                    .receiveEvent(viewId, callbackName, event)
            }

            // This branch carries the story id, as well as any String-valued quality or layout
            // value.
            successResponse is String -> {
                event.putString(RESULT_KEY, successResponse)
                context.getJSModule(RCTEventEmitter::class.java)
                    .receiveEvent(viewId, callbackName, event)
            }
        }
    }

    /**
     * Forwards one event raised by the player. PlayerEvent is destructured positionally into its
     * type and data. The payload is a single-key map whose key is the event type's value and whose
     * value is eventData converted with Arguments.makeNativeMap. An event of type T with data {a:
     * 1} therefore arrives as {T: {a: 1}} under onPlayerEvent, and JS tells event kinds apart by
     * that single key.
     */
    private fun onPlayerEvent(playerEvent: PlayerEvent, viewId: Int) {
        val (eventType, eventData) = playerEvent
        val eventName = eventType.value
        val event = Arguments.createMap()
        val variantData = Arguments.makeNativeMap(eventData)
        event.putMap(eventName, variantData)

        context.getJSModule(RCTEventEmitter::class.java).receiveEvent(
            viewId,
            ON_PLAYER_EVENT_CALLBACK,
            event
        )
    }

    /**
     * Maps JS purpose names to ObstructionPurpose by exact, case-sensitive match; any other
     * string, including a misspelled or differently cased name, becomes OTHER.
     */
    private fun String.toObstructionPurpose(): ObstructionPurpose {
        return when (this) {
            "videoControls" -> ObstructionPurpose.VIDEO_CONTROLS
            "notVisible" -> ObstructionPurpose.NOT_VISIBLE
            "closeAd" -> ObstructionPurpose.CLOSE_AD
            else -> ObstructionPurpose.OTHER
        }
    }

    companion object {
        /**
         * These are the keys of each map in the getStoryMetadata result array. Unlike the other
         * constants this object is public, so other code can read the same key names.
         */
        object StoryMetadataKeys {
            const val TITLE = "title"
            const val DURATION = "duration"
            const val CLICK_URL = "clickUrl"
        }

        /**
         * These are the JS-facing command names exported by getCommandsMap; each is paired with
         * one *_COMMAND id.
         */
        private const val SET_PLAYSPACE_CONFIG_METHOD = "setPlayspaceConfig"
        private const val STOP_PLAYER_METHOD = "stopPlayer"
        private const val PLAY_METHOD = "play"
        private const val PAUSE_METHOD = "pause"
        private const val SET_VOLUME_METHOD = "setVolume"
        private const val SET_QUALITY_METHOD = "setQuality"
        private const val GET_QUALITY_METHOD = "getQuality"
        private const val ENABLE_ADVERTISING_METHOD = "enableAdvertising"
        private const val DISABLE_ADVERTISING_METHOD = "disableAdvertising"
        private const val SET_MACROS_METHOD = "setMacros"
        private const val SET_PRE_ROLL_BREAK_METHOD = "setPreRollBreak"
        private const val SET_POST_ROLL_BREAK_METHOD = "setPostRollBreak"
        private const val ADD_FRIENDLY_OBSTRUCTION_METHOD = "addFriendlyObstruction"
        private const val REMOVE_FRIENDLY_OBSTRUCTION_METHOD = "removeFriendlyObstruction"
        private const val GET_STORY_POSITION_METHOD = "getStoryPosition"
        private const val SET_STORY_POSITION_METHOD = "setStoryPosition"
        private const val GET_STORY_ID_METHOD = "getStoryId"
        private const val GET_STORY_TIMELINE_METHOD = "getStoryTimeline"
        private const val GET_LAYOUT_METHOD = "getLayout"
        private const val SET_LAYOUT_METHOD = "setLayout"
        private const val SET_CTA_LABEL_METHOD = "setCtaLabel"
        private const val GET_STORY_METADATA_METHOD = "getStoryMetadata"
        private const val LISTEN_FOR_METHOD = "listenFor"
        private const val LISTEN_FOR_MORE_METHOD = "listenForMore"
        private const val LISTEN_FOR_ALL_EVENTS_METHOD = "listenForAllEvents"
        private const val REMOVE_METHOD = "remove"
        private const val REMOVE_ALL_EVENTS_METHOD = "removeAllEvents"

        /**
         * These are the integer ids matched in receiveCommand. Each must be unique across the
         * list: when a value is shared, the when takes the first equal branch, and getCommandsMap
         * would route two names to the same handler.
         */
        private const val SET_PLAYSPACE_CONFIG_COMMAND = 6000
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
        private const val GET_STORY_POSITION_COMMAND = 8000
        private const val SET_STORY_POSITION_COMMAND = 8001
        private const val GET_STORY_ID_COMMAND = 8002
        private const val GET_STORY_TIMELINE_COMMAND = 8003
        private const val GET_LAYOUT_COMMAND = 8004
        private const val SET_LAYOUT_COMMAND = 8005
        private const val SET_CTA_LABEL_COMMAND = 8006
        private const val GET_STORY_METADATA_COMMAND = 8007
        private const val LISTEN_FOR_COMMAND = 9000
        private const val LISTEN_FOR_MORE_COMMAND = 9001
        private const val LISTEN_FOR_ALL_EVENTS_COMMAND = 9002
        private const val REMOVE_COMMAND = 9003
        private const val REMOVE_ALL_EVENTS_COMMAND = 9004

        /**
         * These are the keys of the bubbling-event registration format React Native reads:
         * phasedRegistrationNames, then bubbled, gives the JS prop name for an event.
         */
        private const val PHASED_REGISTRATION_NAMES = "phasedRegistrationNames"
        private const val BUBBLED = "bubbled"

        /**
         * These are the event names sent to JS. Each one is also the handler prop name, because
         * the registration maps every name to itself.
         */
        private const val SET_PLAYSPACE_CONFIG_CALLBACK = "onSetPlayspaceConfig"
        private const val PLAY_CALLBACK = "onPlay"
        private const val PAUSE_CALLBACK = "onPause"
        private const val SET_VOLUME_CALLBACK = "onSetVolume"
        private const val SET_QUALITY_CALLBACK = "onSetQuality"
        private const val GET_QUALITY_CALLBACK = "onGetQuality"
        private const val DISABLE_ADVERTISING_CALLBACK = "onDisableAdvertising"
        private const val ENABLE_ADVERTISING_CALLBACK = "onEnableAdvertising"
        private const val SET_MACROS_CALLBACK = "onSetMacros"
        private const val SET_PRE_ROLL_BREAK_CALLBACK = "onSetPreRollBreak"
        private const val SET_POST_ROLL_BREAK_CALLBACK = "onSetPostRollBreak"
        private const val ADD_FRIENDLY_OBSTRUCTION_CALLBACK = "onAddFriendlyObstruction"
        private const val REMOVE_FRIENDLY_OBSTRUCTION_CALLBACK = "onRemoveFriendlyObstruction"
        private const val GET_STORY_POSITION_CALLBACK = "onGetStoryPosition"
        private const val SET_STORY_POSITION_CALLBACK = "onSetStoryPosition"
        private const val GET_STORY_ID_CALLBACK = "onGetStoryId"
        private const val GET_STORY_TIMELINE_CALLBACK = "onGetStoryTimeline"
        private const val GET_LAYOUT_CALLBACK = "onGetLayout"
        private const val SET_LAYOUT_CALLBACK = "onSetLayout"
        private const val SET_CTA_LABEL_CALLBACK = "onSetCtaLabel"
        private const val GET_STORY_METADATA_CALLBACK = "onGetStoryMetadata"
        private const val LISTEN_FOR_CALLBACK = "onListenFor"
        private const val LISTEN_FOR_MORE_CALLBACK = "onListenForMore"
        private const val REMOVE_CALLBACK = "onRemove"
        private const val ON_PLAYER_EVENT_CALLBACK = "onPlayerEvent"

        /**
         * These are the payload keys: an event from invokeCallback carries either {error: message}
         * or {result: value}, never both.
         */
        private const val ERROR_KEY = "error"
        private const val RESULT_KEY = "result"
    }
}
