package com.dalviren

import android.view.View
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.facebook.soloader.SoLoader
import java.io.Closeable
import org.json.JSONArray
import org.json.JSONObject
import org.mockito.MockMakers
import org.mockito.MockedStatic
import org.mockito.Mockito.RETURNS_DEEP_STUBS
import org.mockito.Mockito.anyInt
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.withSettings
import org.mockito.Mockito.`when`
import org.robolectric.RuntimeEnvironment

/**
 * Plays the part of React Native's host where its JS bridge is native code, under Robolectric: the
 * context with its event emitter and UI manager, and Arguments answered with Java-only maps. Views
 * are made, and commands dispatched, the way React Native does it, through the package's view
 * managers. Close it after use.
 */
class ReactHost : Closeable {
    /** An event as JS receives it: the view's tag, the event name and the payload. */
    data class Event(val tag: Int, val name: String, val payload: Map<String, Any?>)

    val events = mutableListOf<Event>()
    val views = HashMap<Int, View>()
    private val arguments: MockedStatic<Arguments>
    val context: ReactApplicationContext
    val managers: Map<String, ViewManager<View, *>>

    init {
        SoLoader.setInTestMode()
        arguments = mockStatic(Arguments::class.java) {
            when (it.method.name) {
                "createMap" -> IntsMap()
                "createArray" -> IntsArray()
                "makeNativeMap" -> nativeMap(it.getArgument(0))
                else -> it.callRealMethod()
            }
        }
        val emitter = object : RCTEventEmitter {
            override fun receiveEvent(tag: Int, name: String, event: WritableMap?) {
                @Suppress("UNCHECKED_CAST")
                events.add(Event(tag, name, plain(event) as Map<String, Any?>))
            }

            override fun receiveTouches(name: String, touches: WritableArray, indices: WritableArray) {}
        }
        val uiManager = mock(UIManagerModule::class.java)
        `when`(uiManager.resolveView(anyInt())).thenAnswer { views[it.getArgument(0)] }
        val catalyst = mock(CatalystInstance::class.java, RETURNS_DEEP_STUBS)
        `when`(catalyst.getJSModule(RCTEventEmitter::class.java)).thenReturn(emitter)
        `when`(catalyst.getNativeModule(UIManagerModule::class.java)).thenReturn(uiManager)
        context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        context.initializeWithInstance(catalyst)
        @Suppress("UNCHECKED_CAST")
        managers = PlayerViewsPackage().createViewManagers(context).associate { it.name to it as ViewManager<View, *> }
    }

    /** The view of a tag, made by the component's view manager the first time the tag is used. */
    fun view(component: String, tag: Int): View = views.getOrPut(tag) {
        managers.getValue(component).createView(tag, ThemedReactContext(context, context), null, null, null)
    }

    /** Dispatches a JS call: args is the JSON array of its arguments. */
    fun call(component: String, tag: Int, command: String, args: String = "[]") {
        val manager = managers.getValue(component)
        val id = manager.commandsMap!![command] ?: throw IllegalArgumentException("No command $command on $component")
        manager.receiveCommand(view(component, tag), id.toString(), readable(JSONArray(args)) as ReadableArray)
    }

    /** The events that reached JS since the last take. */
    fun take(): List<Event> = events.toList().also { events.clear() }

    override fun close() = arguments.close()

    /** Java-only maps and arrays store ints as doubles, as JS does; these remember which went in as ints. */
    private class IntsMap : JavaOnlyMap() {
        val ints = HashSet<String>()

        override fun putInt(key: String, value: Int) {
            super.putInt(key, value)
            ints.add(key)
        }
    }

    private class IntsArray : JavaOnlyArray() {
        val ints = HashSet<Int>()

        override fun pushInt(value: Int) {
            ints.add(size())
            super.pushInt(value)
        }
    }

    companion object {
        /** JSON as it reaches native code from JS: numbers are doubles. */
        fun readable(value: Any?): Any? = when (value) {
            is JSONArray -> JavaOnlyArray.from((0 until value.length()).map { readable(value.get(it)) })
            is JSONObject -> javaOnlyMap(value.keys().asSequence().associateWith { readable(value.get(it)) })
            is Number -> value.toDouble()
            JSONObject.NULL -> null
            else -> value
        }

        /** A bridge value as plain Kotlin maps and lists, with ints and doubles told apart. */
        fun plain(value: Any?): Any? = when (value) {
            is IntsMap -> value.toHashMap().mapValues { (key, it) -> if (key in value.ints) (it as Double).toInt() else plain(it) }
            is IntsArray -> value.toArrayList().mapIndexed { i, it -> if (i in value.ints) (it as Double).toInt() else plain(it) }
            is ReadableMap -> plain(value.toHashMap())
            is ReadableArray -> plain(value.toArrayList())
            is Map<*, *> -> value.entries.associate { it.key.toString() to plain(it.value) }
            is List<*> -> value.map(::plain)
            else -> value
        }

        /** JavaOnlyMap.from of React Native 0.72 fails on any map: it passes the map as one vararg. */
        private fun javaOnlyMap(map: Map<String, Any?>) = JavaOnlyMap.of(*map.flatMap { listOf(it.key, it.value) }.toTypedArray())

        /** makeNativeMap's map: a WritableNativeMap that hands every call to a Java-only copy. */
        private fun nativeMap(data: Map<String, Any?>): WritableNativeMap {
            val backing = javaOnlyMap(data)
            return mock(WritableNativeMap::class.java, withSettings().mockMaker(MockMakers.SUBCLASS).defaultAnswer {
                JavaOnlyMap::class.java.getMethod(it.method.name, *it.method.parameterTypes).invoke(backing, *it.arguments)
            })
        }
    }
}
