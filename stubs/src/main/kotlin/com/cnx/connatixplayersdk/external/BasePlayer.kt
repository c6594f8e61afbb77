// Stand-in for the player SDK: what both players share. It keeps the state that the commands set
// and answers from it, with no network, media or ads. Not the real SDK.
package com.cnx.connatixplayersdk.external

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import org.json.JSONObject

abstract class BasePlayer(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    enum class Playback { PLAYING, PAUSED, STOPPED }

    private class Obstruction(val purpose: ObstructionPurpose, val reason: String)

    protected var playback = Playback.STOPPED
    private var volume = 1f
    private var quality = VideoQuality.AUTO
    private var advertising = true
    private var macros = mapOf<String, String>()
    private var preRollBreak: Int? = null
    private var postRollBreak: Int? = null
    private val obstructions = LinkedHashMap<View, Obstruction>()

    /** Subscribed event types, each with whether its events carry the whole player state. */
    private val subscribed = LinkedHashMap<EventType, Boolean>()
    private var onPlayerEvent: ((PlayerEvent) -> Unit)? = null

    protected abstract val hasConfig: Boolean

    /** Whether the content offers the quality; AUTO is always offered. */
    protected abstract fun offers(quality: VideoQuality): Boolean

    /** The player's whole state, as player events carry it. */
    protected open fun state(): Map<String, Any?> = mapOf(
        "playback" to playback.name.lowercase(),
        "volume" to volume.toDouble(),
        "quality" to quality.value,
        "advertising" to advertising,
        "macros" to macros,
        "preRollBreak" to preRollBreak,
        "postRollBreak" to postRollBreak,
        "obstructions" to obstructions.map { (view, it) ->
            mapOf("view" to view.id, "purpose" to it.purpose.name, "reason" to it.reason)
        },
    )

    protected fun emit(type: EventType, vararg changed: Pair<String, Any?>) {
        val withState = subscribed[type] ?: return
        val data = if (withState) mapOf(*changed, "state" to state()) else mapOf(*changed)
        onPlayerEvent?.invoke(PlayerEvent(type, data))
    }

    /** Runs a call, handing an exception of the listener's type that it throws to the listener. */
    protected inline fun <reified E : BaseAPIException> answer(onException: (E) -> Unit, call: () -> Unit) {
        try {
            call()
        } catch (e: BaseAPIException) {
            if (e !is E) throw e
            onException(e)
        }
    }

    protected open fun changePlayback(to: Playback) {
        playback = to
        emit(EventType.PLAYBACK_CHANGED, "playback" to to.name.lowercase())
    }

    fun setOnPlayerEvent(callback: (PlayerEvent) -> Unit) {
        onPlayerEvent = callback
    }

    fun play(listener: PlayListener) {
        if (!hasConfig) return listener.onException(BaseAPIException(NO_CONFIG))
        changePlayback(Playback.PLAYING)
    }

    fun pause(listener: PauseListener) {
        if (!hasConfig) return listener.onException(BaseAPIException(NO_CONFIG))
        changePlayback(Playback.PAUSED)
    }

    fun stopPlayer() = changePlayback(Playback.STOPPED)

    fun setVolume(volume: Float, listener: SetVolumeListener) {
        if (volume !in 0f..1f) return listener.onException(BaseAPIException("Volume must be between 0 and 1: $volume"))
        this.volume = volume
        emit(EventType.VOLUME_CHANGED, "volume" to volume.toDouble())
    }

    fun getQuality(listener: GetQualityListener) {
        if (!hasConfig) return listener.onException(BaseAPIException(NO_CONFIG))
        listener.onResult(quality)
    }

    fun setQuality(quality: VideoQuality, listener: SetQualityListener) {
        if (!hasConfig) return listener.onException(BaseAPIException(NO_CONFIG))
        if (quality != VideoQuality.AUTO && !offers(quality)) {
            return listener.onException(BaseAPIException("Quality ${quality.value} is not offered"))
        }
        changeQuality(quality)
    }

    protected fun changeQuality(quality: VideoQuality) {
        this.quality = quality
        emit(EventType.QUALITY_CHANGED, "quality" to quality.value)
    }

    fun enableAdvertising(listener: EnableAdvertisingListener) = changeAdvertising(true)

    fun disableAdvertising(listener: DisableAdvertisingListener) = changeAdvertising(false)

    private fun changeAdvertising(enabled: Boolean) {
        advertising = enabled
        emit(EventType.ADVERTISING_CHANGED, "advertising" to enabled)
    }

    fun setMacros(macros: JSONObject, listener: SetMacrosListener) {
        this.macros = macros.keys().asSequence().associateWith { macros.get(it).toString() }
        emit(EventType.MACROS_CHANGED, "macros" to this.macros)
    }

    fun setPreRollBreak(id: Int, listener: SetPreRollBreakListener) {
        preRollBreak = id
        emit(EventType.AD_BREAKS_CHANGED, "preRollBreak" to id)
    }

    fun setPostRollBreak(id: Int, listener: SetPostRollBreakListener) {
        postRollBreak = id
        emit(EventType.AD_BREAKS_CHANGED, "postRollBreak" to id)
    }

    fun addFriendlyObstruction(view: View, purpose: ObstructionPurpose, reason: String, listener: AddFriendlyObstructionListener) {
        obstructions[view] = Obstruction(purpose, reason)
        emit(EventType.OBSTRUCTIONS_CHANGED, "added" to view.id, "purpose" to purpose.name, "reason" to reason)
    }

    fun removeFriendlyObstruction(view: View, listener: RemoveFriendlyObstructionListener) {
        if (obstructions.remove(view) == null) {
            return listener.onException(BaseAPIException("View ${view.id} is not a friendly obstruction"))
        }
        emit(EventType.OBSTRUCTIONS_CHANGED, "removed" to view.id)
    }

    fun listenFor(type: EventType, withState: Boolean) {
        subscribed[type] = withState
    }

    fun listenForMore(types: List<EventType>) = types.forEach { subscribed.putIfAbsent(it, false) }

    fun listenForAllEvents() = listenForMore(EventType.entries)

    fun remove(type: EventType) {
        subscribed.remove(type)
    }

    fun removeAllEvents() = subscribed.clear()

    companion object {
        const val NO_CONFIG = "No config is set"
    }
}
