package json

import com.google.gson.Gson
import java.lang.reflect.Type

/** The app's JSON: one Gson for reading and writing the server's objects. */
object JsonUtils {
    @JvmField
    val mapper = Gson()

    @JvmStatic
    fun toJson(value: Any?): String? = value?.let { mapper.toJson(it) }

    /** Reads [json] as a [type]; null for no text. */
    @JvmStatic
    fun <T> fromJson(json: String?, type: Class<T>): T? = fromJson<T>(json, type as Type)

    @JvmStatic
    fun <T> fromJson(json: String?, type: Type): T? =
        if (json.isNullOrBlank()) null else mapper.fromJson<T>(json, type)
}
