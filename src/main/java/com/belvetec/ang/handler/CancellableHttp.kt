/*
 * Turns an asynchronously enqueued OkHttp Call into a suspending read that resumes with the
 * Response or throws the IOException.
 */
package com.belvetec.ang.handler

import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

object CancellableHttp {
    /**
     * Enqueues the call and returns its response; cancelling the coroutine cancels the call.
     */
    suspend fun read(call: Call): Response = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // If the coroutine was cancelled in the meantime, the resume is dropped and the
                // lambda closes the response, so its body is not left open.
                continuation.resume(response) { _, value, _ -> value.close() }
            }

            override fun onFailure(call: Call, e: IOException) {
                // A cancelled call then fails, and this check keeps that failure from resuming a
                // continuation that is already done.
                if (continuation.isActive) {
                    continuation.resumeWithException(e)
                }
            }
        })
    }
}
