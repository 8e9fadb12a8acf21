package json

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.Reader

object JsonParsers {
    /** Reads [reader] as a stream of JSON objects, one after another, each as a [type]. */
    @JvmStatic
    fun <T> gson(reader: Reader, type: Class<T>): JsonIterator<T> {
        val jsonReader = JsonReader(reader).apply { isLenient = true }
        return object : JsonIterator<T> {
            override fun hasNext() = jsonReader.peek() != JsonToken.END_DOCUMENT

            override fun next(): T {
                if (!hasNext()) throw NoSuchElementException()
                return JsonUtils.mapper.fromJson(jsonReader, type)
            }

            override fun close() = jsonReader.close()
        }
    }
}
