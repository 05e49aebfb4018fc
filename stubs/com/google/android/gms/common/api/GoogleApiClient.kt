// Stand-in for play-services-base's GoogleApiClient path (GoogleApiClient, GoogleApi, Api, PendingResult),
// which needs Google Play services on the device. A connected client runs each request against
// the paired phone of the Wearable stand-in (com.google.android.gms.wearable.PairedPhone).
package com.google.android.gms.common.api

import android.content.Context
import java.util.concurrent.CompletableFuture

class Api(val name: String)

class GoogleApiClient(val context: Context) {
    @Volatile
    private var connected = false

    // The manager that runs this client's requests.
    val zaa: GoogleApiClient get() = this

    fun blockingConnect() {
        connected = true
    }

    fun disconnect() {
        connected = false
    }

    fun <T : PendingResult<*>> enqueue(request: T): T = zad(0, request)

    fun <T : PendingResult<*>> zad(mode: Int, request: T): T {
        check(connected) { "GoogleApiClient is not connected yet." }
        request.execute()
        return request
    }

    class Builder(private val context: Context) {
        fun addApi(api: Api) = this

        fun build() = GoogleApiClient(context)
    }
}

open class GoogleApi(context: Context, settings: Settings) {
    @JvmField
    val zai = GoogleApiClient(context).apply { blockingConnect() }

    class Settings {
        companion object {
            @JvmField
            val DEFAULT_SETTINGS = Settings()
        }
    }
}

// A request that a client runs once; await() waits for its result.
abstract class PendingResult<R : Result>(val client: GoogleApiClient) {
    private val result = CompletableFuture<R>()

    protected abstract fun run(): R

    internal fun execute() {
        result.complete(run())
    }

    fun await(): R = result.get()
}
