package com.alteria.nativecomponents

import com.beust.klaxon.Converter
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.JsonValue
import java.io.File

internal class SpaceMapConverter : Converter {
    override fun canConvert(cls: Class<*>) = cls == LocalDocumentsProvider.SpaceMap::class.java

    @Suppress("UNCHECKED_CAST")
    override fun fromJson(jv: JsonValue): LocalDocumentsProvider.SpaceMap {
        val jsonArray = jv.array as JsonArray<JsonObject>

        val spaceMap = LocalDocumentsProvider.SpaceMap()

        for (jsonObj in jsonArray) {
            val phoneSpaceId = jsonObj.long("id")!!
            val path = jsonObj.string("path")!!.removeSuffix(File.separator)
            val readonly = jsonObj.boolean("readonly")!!
            spaceMap.put(phoneSpaceId, LocalDocumentsProvider.Space(path, readonly))
        }
        return spaceMap
    }

    override fun toJson(value: Any): String {
        TODO("unimplemented on purpose")
    }
}
