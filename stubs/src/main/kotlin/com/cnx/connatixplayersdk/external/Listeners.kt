// Stand-in for the player SDK: the listeners through which a player answers a call. Not the real
// SDK.
package com.cnx.connatixplayersdk.external

interface PlayListener {
    fun onException(exception: BaseAPIException)
}

interface PauseListener {
    fun onException(exception: BaseAPIException)
}

interface SetVolumeListener {
    fun onException(exception: BaseAPIException)
}

interface SetQualityListener {
    fun onException(exception: BaseAPIException)
}

interface DisableAdvertisingListener {
    fun onException(exception: BaseAPIException)
}

interface EnableAdvertisingListener {
    fun onException(exception: BaseAPIException)
}

interface SetMacrosListener {
    fun onException(exception: BaseAPIException)
}

interface SetPreRollBreakListener {
    fun onException(exception: BaseAPIException)
}

interface SetPostRollBreakListener {
    fun onException(exception: BaseAPIException)
}

interface AddFriendlyObstructionListener {
    fun onException(exception: BaseAPIException)
}

interface RemoveFriendlyObstructionListener {
    fun onException(exception: BaseAPIException)
}

interface GetQualityListener {
    fun onResult(result: VideoQuality)
    fun onException(exception: BaseAPIException)
}

interface SetVideoIndexListener {
    fun onException(exception: ElementsAPIException)
}

interface SetAutoQualityListener {
    fun onException(exception: ElementsAPIException)
}

interface ToggleFullscreenListener {
    fun onException(exception: ElementsAPIException)
}

interface ToggleSubtitlesListener {
    fun onException(exception: ElementsAPIException)
}

interface SetSubtitleListener {
    fun onException(exception: ElementsAPIException)
}

interface GetVideoDetailsListener {
    fun onResult(result: VideoDescription)
    fun onException(exception: ElementsAPIException)
}

interface GetVideoCurrentPositionListener {
    fun onResult(result: Double)
    fun onException(exception: ElementsAPIException)
}

interface GetVideoDurationListener {
    fun onResult(result: Double)
    fun onException(exception: ElementsAPIException)
}

interface GetVideoIndexListener {
    fun onResult(result: Int)
    fun onException(exception: ElementsAPIException)
}

interface GetVideoAvailableQualitiesListener {
    fun onResult(result: List<VideoQuality>)
    fun onException(exception: ElementsAPIException)
}

interface GetSubtitlesListener {
    fun onResult(result: List<Track>)
    fun onException(exception: ElementsAPIException)
}

interface SetStoryPositionListener {
    fun onException(exception: PlayspaceAPIException)
}

interface SetLayoutListener {
    fun onException(exception: PlayspaceAPIException)
}

interface SetCtaLabelListener {
    fun onException(exception: PlayspaceAPIException)
}

interface GetStoryPositionListener {
    fun onResult(result: Int)
    fun onException(exception: PlayspaceAPIException)
}

interface GetStoryIdListener {
    fun onResult(result: String)
    fun onException(exception: PlayspaceAPIException)
}

interface GetStoryTimelineListener {
    fun onResult(result: List<Int>)
    fun onException(exception: PlayspaceAPIException)
}

interface GetLayoutListener {
    fun onResult(result: StoryLayout)
    fun onException(exception: PlayspaceAPIException)
}

interface GetStoryMetadataListener {
    fun onResult(result: List<StoryMetadata>)
    fun onException(exception: PlayspaceAPIException)
}
