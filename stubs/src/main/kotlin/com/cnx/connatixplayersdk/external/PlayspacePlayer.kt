// Stand-in for the player SDK: a player of the config's story that keeps the state that the
// commands set; nothing is loaded or shown. Not the real SDK.
package com.cnx.connatixplayersdk.external

import android.content.Context
import android.util.AttributeSet

class PlayspacePlayer(context: Context, attrs: AttributeSet?) : BasePlayer(context, attrs) {
    var config: PlayspaceConfig? = null
        private set
    private var storyPosition = 0
    private var layout = StoryLayout.STANDARD
    private val ctaLabels = LinkedHashMap<Int, String>()

    override val hasConfig get() = config != null

    /** A story's items come in every quality. */
    override fun offers(quality: VideoQuality) = true

    fun setConfig(config: PlayspaceConfig) {
        this.config = config
        storyPosition = 0
        ctaLabels.clear()
        emit(EventType.CONFIG_CHANGED, "storyId" to config.storyId)
    }

    private fun config() = config ?: throw PlayspaceAPIException(NO_CONFIG)

    private fun checkItem(index: Int) {
        if (index !in config().items.indices) throw PlayspaceAPIException("No story item at $index")
    }

    override fun state() = super.state() + mapOf(
        "storyPosition" to storyPosition,
        "layout" to layout.value,
        "ctaLabels" to ctaLabels.mapKeys { it.key.toString() },
    )

    fun getStoryPosition(listener: GetStoryPositionListener) = answer(listener::onException) {
        config()
        listener.onResult(storyPosition)
    }

    fun setStoryPosition(position: Int, listener: SetStoryPositionListener) = answer(listener::onException) {
        checkItem(position)
        storyPosition = position
        emit(EventType.STORY_POSITION_CHANGED, "storyPosition" to position)
    }

    fun getStoryId(listener: GetStoryIdListener) = answer(listener::onException) {
        listener.onResult(config().storyId)
    }

    /** The start of each item in the story, in seconds; an item without a duration takes none. */
    fun getStoryTimeline(listener: GetStoryTimelineListener) = answer(listener::onException) {
        listener.onResult(config().items.runningFold(0) { start, item -> start + (item.duration ?: 0) }.dropLast(1))
    }

    fun getLayout(listener: GetLayoutListener) = listener.onResult(layout)

    fun setLayout(layout: StoryLayout, listener: SetLayoutListener) {
        this.layout = layout
        emit(EventType.LAYOUT_CHANGED, "layout" to layout.value)
    }

    fun setCtaLabel(index: Int, label: String, listener: SetCtaLabelListener) = answer(listener::onException) {
        checkItem(index)
        ctaLabels[index] = label
        emit(EventType.CTA_LABEL_CHANGED, "item" to index, "label" to label)
    }

    fun getStoryMetadata(listener: GetStoryMetadataListener) = answer(listener::onException) {
        listener.onResult(config().items)
    }
}
