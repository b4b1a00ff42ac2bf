/*
 * Turns one JSON object into an IceServerConfig as a Gson deserializer, tolerating loosely shaped
 * server entries. It gathers URLs into a fresh list, then reads the two optional credentials,
 * mapping a missing key and an explicit JSON null alike to Kotlin null.
 */
package com.jalvevan.rtc.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

class IceServerConfigDeserializer : JsonDeserializer<IceServerConfig> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): IceServerConfig {
        val jsonObject = json.asJsonObject

        // "urls" may be an array or a single string; "url" is the fallback
        val urls = mutableListOf<String>()
        // With none of the keys present, urls stays empty instead of failing; a JSON null "urls"
        // matches neither branch, so {"urls": null, "url": "x"} yields ["x"].
        if (jsonObject.has("urls") && jsonObject.get("urls").isJsonArray) {
            jsonObject.getAsJsonArray("urls").forEach { urls.add(it.asString) }
        } else if (jsonObject.has("urls") && jsonObject.get("urls").isJsonPrimitive) {
            urls.add(jsonObject.get("urls").asString)
        } else if (jsonObject.has("url")) {
            urls.add(jsonObject.get("url").asString)
        }

        // has() alone is not enough, because asString on a JsonNull value throws.
        val username = if (jsonObject.has("username") && !jsonObject.get("username").isJsonNull) {
            jsonObject.get("username").asString
        } else null

        val credential = if (jsonObject.has("credential") && !jsonObject.get("credential").isJsonNull) {
            jsonObject.get("credential").asString
        } else null

        return IceServerConfig(urls, username, credential)
    }
}
