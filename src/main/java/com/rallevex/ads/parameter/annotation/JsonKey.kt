package com.rallevex.ads.parameter.annotation

/**
 * Names the key under which a parameter field is downloaded and saved.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class JsonKey(val key: String)
