// Stand-in for the player SDK: a player of the config's playlist that keeps the state that the
// commands set. The position advances on android.os.SystemClock while playing; nothing is loaded or
// shown. Not the real SDK.
package com.cnx.connatixplayersdk.external

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet

class ElementsPlayer(context: Context, attrs: AttributeSet?) : BasePlayer(context, attrs) {
    var config: ElementsConfig? = null
        set(value) {
            field = value
            startVideo(0)
            track = null
            emit(EventType.CONFIG_CHANGED, "videos" to value?.playlist?.size)
        }

    private var videoIndex = 0
    /** The position when playback or the video last changed, and the clock's time then. */
    private var positionMs = 0L
    private var since = 0L
    private var fullscreen = false
    private var subtitlesEnabled = false
    private var track: Track? = null

    override val hasConfig get() = config != null

    override fun offers(quality: VideoQuality) = quality.value in config!!.qualities

    private fun config() = config ?: throw ElementsAPIException(NO_CONFIG)

    private fun video() = config().playlist.getOrNull(videoIndex)
        ?: throw ElementsAPIException("No video at index $videoIndex")

    private fun currentPositionMs(): Long {
        val played = if (playback == Playback.PLAYING) SystemClock.elapsedRealtime() - since else 0
        val durationMs = config?.playlist?.getOrNull(videoIndex)?.let { (it.duration * 1000).toLong() } ?: 0
        return minOf(positionMs + played, durationMs)
    }

    /** Makes the video at index the current one, from its start. */
    private fun startVideo(index: Int) {
        videoIndex = index
        positionMs = 0
        since = SystemClock.elapsedRealtime()
    }

    override fun changePlayback(to: Playback) {
        positionMs = if (to == Playback.STOPPED) 0 else currentPositionMs()
        since = SystemClock.elapsedRealtime()
        super.changePlayback(to)
    }

    override fun state() = super.state() + mapOf(
        "videoIndex" to videoIndex,
        "position" to currentPositionMs() / 1000.0,
        "fullscreen" to fullscreen,
        "subtitles" to subtitlesEnabled,
        "subtitle" to track?.code,
    )

    fun getVideoDetails(listener: GetVideoDetailsListener) = answer(listener::onException) {
        listener.onResult(video())
    }

    fun getVideoCurrentPosition(listener: GetVideoCurrentPositionListener) = answer(listener::onException) {
        config()
        listener.onResult(currentPositionMs() / 1000.0)
    }

    fun getVideoDuration(listener: GetVideoDurationListener) = answer(listener::onException) {
        listener.onResult(video().duration)
    }

    fun getVideoIndex(listener: GetVideoIndexListener) = answer(listener::onException) {
        config()
        listener.onResult(videoIndex)
    }

    fun setVideoIndex(index: Int, listener: SetVideoIndexListener) = answer(listener::onException) {
        val video = config().playlist.getOrNull(index) ?: throw ElementsAPIException("No video at index $index")
        startVideo(index)
        emit(EventType.VIDEO_CHANGED, "videoIndex" to index, "id" to video.id)
    }

    /** The offered qualities that this player knows, in the config's order. */
    fun getAvailableQualities(listener: GetVideoAvailableQualitiesListener) = answer(listener::onException) {
        listener.onResult(config().qualities.mapNotNull { value -> VideoQuality.entries.firstOrNull { it.value == value } })
    }

    fun setAutoQuality(listener: SetAutoQualityListener) = answer(listener::onException) {
        config()
        changeQuality(VideoQuality.AUTO)
    }

    fun toggleFullScreen(listener: ToggleFullscreenListener) {
        fullscreen = !fullscreen
        emit(EventType.FULLSCREEN_CHANGED, "fullscreen" to fullscreen)
    }

    fun toggleSubtitles(enabled: Boolean, listener: ToggleSubtitlesListener) = answer(listener::onException) {
        config()
        subtitlesEnabled = enabled
        emit(EventType.SUBTITLES_CHANGED, "subtitles" to enabled)
    }

    fun getSubtitles(listener: GetSubtitlesListener) = answer(listener::onException) {
        listener.onResult(config().subtitles)
    }

    fun setSubtitle(track: Track, listener: SetSubtitleListener) = answer(listener::onException) {
        if (track !in config().subtitles) throw ElementsAPIException("Track ${track.code} is not offered")
        this.track = track
        emit(EventType.SUBTITLES_CHANGED, "subtitle" to track.code)
    }
}
