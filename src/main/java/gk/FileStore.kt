/*
 * Maps each key to "<key>.json" in the directory and reads, writes or deletes that file directly.
 * A missing file reads as null, and keys lists the JSON files present.
 */
package gk

import com.google.gson.Gson
import java.io.File

/** Values kept as JSON, one file per key in [directory]. */
class FileStore(private val directory: File, val gson: Gson) {

    private fun file(key: String) = File(directory, "$key.json")

    fun read(key: String): String? = file(key).takeIf { it.exists() }?.readText()

    fun write(key: String, json: String) {
        file(key).writeText(json)
    }

    fun delete(key: String) {
        file(key).delete()
    }

    fun keys(): List<String> = directory.listFiles().orEmpty().filter { it.name.endsWith(".json") }.map { it.name.removeSuffix(".json") }
}
