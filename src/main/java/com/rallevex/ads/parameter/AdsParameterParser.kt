/*
 * Fills a parameter class from downloaded JSON by reflection. It creates the instance, walks the
 * @JsonKey fields that BaseAdsParameter.jsonKeyFields collects, and converts each value present in
 * the data to its field's type.
 */
package com.rallevex.ads.parameter

import android.content.Context
import org.json.JSONObject

object AdsParameterParser {
    /**
     * A new instance of cls with each @JsonKey field set from data; a field whose key data lacks, or
     * holds a value of another kind, keeps its default.
     */
    fun <T : BaseAdsParameter> parseJson(context: Context, cls: Class<T>, data: JSONObject): T {
        // cls needs a no-argument constructor, and the new instance starts with its declared
        // defaults.
        val parameters = cls.getDeclaredConstructor().newInstance()
        for ((key, field) in BaseAdsParameter.jsonKeyFields(cls)) {
            if (!data.has(key)) continue
            val raw = data.get(key)
            val text = raw.toString()
            // Numbers are truncated and strings are parsed: 3.7 gives Int 3, "12" gives 12, and
            // "abc" gives null, which keeps the default. Booleans accept only exactly "true" or
            // "false". A JSON null reaches a String field as the text "null".
            val value: Any? = when (field.type) {
                Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> raw as? Boolean ?: text.toBooleanStrictOrNull()
                Int::class.javaPrimitiveType, Int::class.javaObjectType -> (raw as? Number)?.toInt() ?: text.toIntOrNull()
                Long::class.javaPrimitiveType, Long::class.javaObjectType -> (raw as? Number)?.toLong() ?: text.toLongOrNull()
                Float::class.javaPrimitiveType, Float::class.javaObjectType -> (raw as? Number)?.toFloat() ?: text.toFloatOrNull()
                String::class.java -> text
                else -> null
            }
            if (value != null) field.set(parameters, value)
        }
        return parameters
    }
}
