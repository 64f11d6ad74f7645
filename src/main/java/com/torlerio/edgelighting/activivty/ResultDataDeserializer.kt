/*
 * Lets Fuel's responseObject parse a reply into ResultData<Version> with the given Gson.
 */
package com.torlerio.edgelighting.activivty

import com.torlerio.edgelighting.model.ResultData
import com.torlerio.edgelighting.model.Version
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Reader

class ResultDataDeserializer(private val gson: Gson) :
    ResponseDeserializable<ResultData<Version>> {
    /**
     * The anonymous TypeToken keeps the Version type argument, so data is filled as a Version. !!
     * throws when Gson returns null, as it does for an empty body.
     */
    override fun deserialize(reader: Reader): ResultData<Version> =
        gson.fromJson<ResultData<Version>>(reader, object : TypeToken<ResultData<Version>>() {}.type)!!
}
