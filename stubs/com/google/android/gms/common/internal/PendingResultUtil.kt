// Stand-in for play-services-base's PendingResultUtil: turns a request's result into a Task.
package com.google.android.gms.common.internal

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Result
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

object PendingResultUtil {
    fun interface ResultConverter<R : Result, T> {
        fun convert(result: R): T
    }

    @JvmStatic
    fun <R : Result, T> toTask(pendingResult: PendingResult<R>, converter: ResultConverter<R, T>): Task<T> {
        val source = TaskCompletionSource<T>()
        // This blocks on await() before returning, unlike Play services, which returns the task at
        // once and completes it from a status listener.
        val result = pendingResult.await()
        if (result.status.isSuccess) source.setResult(converter.convert(result)) else source.setException(ApiException(result.status))
        return source.task
    }
}
