package com.dalviren

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The example: plays React Native's part for a script of JS calls, since no app with a JS engine
 * runs here. One call a line: component name, React tag, command name and the JSON array of its
 * arguments (left out, it is []), for example `RCTElementsPlayer 11 setVolume [0.4]`; blank lines
 * and lines starting with # are skipped. Prints every event that reaches JS, one a line: tag, event
 * name and payload as JSON. Not a test: the default test run leaves it out; example/run runs it.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val script = File(System.getProperty("script") ?: error("Name a script: example/run SCRIPT"))
        ReactHost().use { host ->
            for (line in script.readLines().map { it.trim() }) {
                if (line.isEmpty() || line.startsWith("#")) continue
                val call = line.split(Regex("\\s+"), 4)
                host.call(call[0], call[1].toInt(), call[2], call.getOrElse(3) { "[]" })
                host.take().forEach { println("${it.tag} ${it.name} ${JSONObject(it.payload)}") }
            }
        }
    }
}
