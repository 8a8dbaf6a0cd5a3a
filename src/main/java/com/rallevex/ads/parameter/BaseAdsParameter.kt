/*
 * Lets parameter classes persist themselves. jsonKeyFields finds the @JsonKey fields by
 * reflection, updateToSharePreferences writes each field under its key, and
 * loadFromSharePreferencesIfNeed puts saved values back into the fields.
 */
package com.rallevex.ads.parameter

import android.content.Context
import android.content.SharedPreferences
import com.rallevex.ads.parameter.annotation.JsonKey
import java.lang.reflect.Field

/**
 * Parameters whose @JsonKey fields are kept in preferences of the class's name, one entry per key.
 */
open class BaseAdsParameter {

    /**
     * Named after the runtime class, so each subclass gets its own preference file.
     */
    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(javaClass.name, Context.MODE_PRIVATE)

    /** Saves every @JsonKey field. */
    fun updateToSharePreferences(context: Context) {
        val editor = preferences(context).edit()
        for ((key, field) in jsonKeyFields(javaClass)) {
            // Field types outside these five match no branch and are not saved. A null field
            // removes its key, so a later load keeps that field's current value.
            when (val value = field.get(this)) {
                is Boolean -> editor.putBoolean(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is Float -> editor.putFloat(key, value)
                is String -> editor.putString(key, value)
                null -> editor.remove(key)
            }
        }
        editor.apply()
    }

    /** Loads the saved fields; fields with nothing saved keep their values. */
    fun loadFromSharePreferencesIfNeed(context: Context) {
        val saved = preferences(context).all
        for ((key, field) in jsonKeyFields(javaClass)) {
            val value = saved[key] ?: continue
            // Values are set as they were saved, so a saved value whose type no longer matches the
            // field makes field.set throw IllegalArgumentException.
            field.set(this, value)
        }
    }

    companion object {
        /** The @JsonKey fields of the class and its superclasses, by key. */
        internal fun jsonKeyFields(cls: Class<*>): Map<String, Field> {
            val fields = LinkedHashMap<String, Field>()
            var current: Class<*>? = cls
            // Walks from the class up to, but not including, Object, visiting the subclass first.
            // When a superclass uses the same key, its field replaces the subclass's field in the
            // map.
            while (current != null && current != Any::class.java) {
                for (field in current.declaredFields) {
                    val jsonKey = field.getAnnotation(JsonKey::class.java) ?: continue
                    // Needed to read and write private backing fields.
                    field.isAccessible = true
                    fields[jsonKey.key] = field
                }
                current = current.superclass
            }
            return fields
        }
    }
}
