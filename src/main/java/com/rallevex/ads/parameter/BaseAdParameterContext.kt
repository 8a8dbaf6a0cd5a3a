/*
 * Picks one channel's values out of the parameter file as a single flat JSONObject.
 */
package com.rallevex.ads.parameter

import org.json.JSONObject

/**
 * The downloaded parameter file holds, for each parameter version, a "default" set of values and
 * sets for single channels that override it:
 * `{"1.0.1": {"default": {"p1-1": 5}, "google": {"p1-1": 3}}}`.
 */
open class BaseAdParameterContext {
    /**
     * The values for this channel and parameter version: the version's defaults with the channel's
     * own values over them. Throws when the JSON is malformed or lacks the version.
     */
    fun updateParameters(json: String, channel: String, version: String): JSONObject {
        // Throws JSONException when the version is missing or is not an object.
        val sets = JSONObject(json).getJSONObject(version)
        val data = JSONObject()
        // Defaults go in first so the channel's puts overwrite them. The documented file gives
        // p1-1 = 3 for google and 5 for any other channel, and a channel without its own set gets
        // the defaults alone.
        for (name in listOf("default", channel)) {
            val values = sets.optJSONObject(name) ?: continue
            for (key in values.keys()) data.put(key, values.get(key))
        }
        return data
    }
}
