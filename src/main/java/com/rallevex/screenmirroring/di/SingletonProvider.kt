/*
 * Holds one lazily created Gson instance and one single-thread executor, each built on first
 * access and then reused.
 */
package com.rallevex.screenmirroring.di

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object SingletonProvider {

    val gson: Gson by lazy { GsonBuilder().create() }

    val singleThreadExecutor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }
}
