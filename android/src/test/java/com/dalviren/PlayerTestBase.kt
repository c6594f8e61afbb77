package com.dalviren

import com.dalviren.ReactHost.Event
import org.json.JSONArray
import org.junit.After

/** What the component tests share: a test host, and JS calls with the events that they bring. */
abstract class PlayerTestBase(protected val component: String) {
    companion object {
        const val ELEMENTS = "RCTElementsPlayer"
        const val PLAYSPACE = "RCTPlayspacePlayer"
        const val ELEMENTS_CONFIG = """{"playlist": [
            {"id": "v1", "title": "First", "description": "Opening", "url": "https://example.com/v1.mp4", "duration": 120, "keywords": ["news", "live"]},
            {"id": "v2", "title": "Second", "url": "https://example.com/v2.mp4", "duration": 60}],
            "qualities": [360, 720],
            "subtitles": [{"file": "en.vtt", "type": 1, "code": "en", "title": "English"}, {"file": "fr.vtt", "code": "fr", "title": "French"}]}"""
        const val PLAYSPACE_CONFIG = """{"storyId": "s-1", "items": [
            {"title": "One", "duration": 10, "clickUrl": "https://example.com/1"},
            {"title": "Two", "clickUrl": "https://example.com/2"},
            {"title": "Three", "duration": 5, "clickUrl": "https://example.com/3"}]}"""
        const val TAG = 11

        /** The JSON array of a call's arguments. */
        fun args(vararg args: Any?) = JSONArray(args.toList()).toString()
    }

    protected val host = ReactHost()

    @After
    fun close() = host.close()

    /** Makes a JS call and returns the events that reached JS. */
    protected fun send(command: String, args: String = "[]", tag: Int = TAG): List<Event> {
        host.call(component, tag, command, args)
        return host.take()
    }

    /** The result of a call that answers with one event. */
    protected fun result(command: String) = send(command).single().payload.getValue("result")

    /** The keys of the one event that a call sends. */
    protected fun keys(command: String, args: String) = send(command, args).single().payload.keys

    protected fun answer(callback: String, result: Any?) = listOf(Event(TAG, callback, mapOf("result" to result)))

    protected fun error(callback: String, message: String) = listOf(Event(TAG, callback, mapOf("error" to message)))

    /** A player event as JS receives it: its data's numbers are all JS numbers (doubles). */
    protected fun playerEvent(type: String, data: Map<String, Any?>, tag: Int = TAG) =
        listOf(Event(tag, "onPlayerEvent", mapOf(type to data)))
}
