// Stand-in for the player SDK: its configs, value types and enums, with only the members that the
// view managers use. Not the real SDK.
package com.cnx.connatixplayersdk.external

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** The entry whose value is the one given; an unknown value throws. */
private fun <E, V> find(entries: List<E>, kind: String, value: V, valueOf: (E) -> V) =
    entries.firstOrNull { valueOf(it) == value } ?: throw IllegalArgumentException("Unknown $kind: $value")

@Serializable
class AppSettings(var reactNativeSdkVersion: String? = null)

/**
 * What the player would otherwise get from its server: the playlist, the qualities it offers (their
 * int values) and the subtitle tracks.
 */
@Serializable
class ElementsConfig(
    val _appSettings: AppSettings = AppSettings(),
    val playlist: List<VideoDescription> = emptyList(),
    val qualities: List<Int> = emptyList(),
    val subtitles: List<Track> = emptyList(),
)

/**
 * The story that the player would otherwise get from its server.
 */
@Serializable
class PlayspaceConfig(
    val _appSettings: AppSettings = AppSettings(),
    val storyId: String,
    val items: List<StoryMetadata> = emptyList(),
)

/** One video of the playlist; duration in seconds. */
@Serializable
data class VideoDescription(
    val id: String,
    val title: String,
    val description: String = "",
    val url: String,
    val duration: Double,
    val keywords: List<String> = emptyList(),
)

/** One item of a story; duration in seconds. */
@Serializable
data class StoryMetadata(val title: String, val duration: Int? = null, val clickUrl: String)

@Serializable
data class Track(
    val file: String,
    @Serializable(with = TrackTypeSerializer::class) val type: TrackType? = null,
    val code: String,
    val title: String,
)

enum class TrackType(val value: Int) {
    SUBTITLES(0),
    CAPTIONS(1);

    companion object {
        fun fromInt(value: Int) = find(entries, "track type", value) { it.value }
    }
}

/** A track type travels as its int value, as onGetSubtitles sends it. */
object TrackTypeSerializer : KSerializer<TrackType> {
    override val descriptor = PrimitiveSerialDescriptor("TrackType", PrimitiveKind.INT)
    override fun serialize(encoder: Encoder, value: TrackType) = encoder.encodeInt(value.value)
    override fun deserialize(decoder: Decoder) = TrackType.fromInt(decoder.decodeInt())
}

enum class VideoQuality(val value: Int) {
    AUTO(0),
    P240(240),
    P360(360),
    P480(480),
    P720(720),
    P1080(1080);

    companion object {
        fun fromInt(value: Int) = find(entries, "video quality", value) { it.value }
    }
}

enum class StoryLayout(val value: Int) {
    STANDARD(0),
    FULLSCREEN(1),
    MINI(2);

    companion object {
        fun fromInt(value: Int) = find(entries, "story layout", value) { it.value }
    }
}

enum class ObstructionPurpose {
    OTHER,
    VIDEO_CONTROLS,
    NOT_VISIBLE,
    CLOSE_AD,
}

/** One event type for each kind of state change that a command makes. */
enum class EventType(val value: String) {
    CONFIG_CHANGED("configChanged"),
    PLAYBACK_CHANGED("playbackChanged"),
    VOLUME_CHANGED("volumeChanged"),
    QUALITY_CHANGED("qualityChanged"),
    ADVERTISING_CHANGED("advertisingChanged"),
    MACROS_CHANGED("macrosChanged"),
    AD_BREAKS_CHANGED("adBreaksChanged"),
    OBSTRUCTIONS_CHANGED("obstructionsChanged"),
    VIDEO_CHANGED("videoChanged"),
    FULLSCREEN_CHANGED("fullscreenChanged"),
    SUBTITLES_CHANGED("subtitlesChanged"),
    STORY_POSITION_CHANGED("storyPositionChanged"),
    LAYOUT_CHANGED("layoutChanged"),
    CTA_LABEL_CHANGED("ctaLabelChanged");

    companion object {
        fun fromString(value: String) = find(entries, "event type", value) { it.value }
    }
}

/** data holds the changed values, and the whole player state under "state" when asked for. */
data class PlayerEvent(val eventType: EventType, val data: Map<String, Any?>)

open class BaseAPIException(message: String) : Exception(message)

class ElementsAPIException(message: String) : BaseAPIException(message)

class PlayspaceAPIException(message: String) : BaseAPIException(message)
