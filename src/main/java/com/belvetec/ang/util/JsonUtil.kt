package com.belvetec.ang.util

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object JsonUtil {
    private val gson = Gson()

    fun toJson(src: Any?): String = gson.toJson(src)

    /**
     * The JSON object in text, or null for blank text or anything that is not a JSON object.
     */
    fun parseString(text: String?): JsonObject? {
        if (text.isNullOrBlank()) return null
        return runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
    }
}
