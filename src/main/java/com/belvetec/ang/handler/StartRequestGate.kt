/*
 * Issues random UUID tokens, storing each through write, and accepts only a non-blank request
 * equal to what read returns.
 */
package com.belvetec.ang.handler

import java.util.UUID

class StartRequestGate(
    private val read: () -> String,
    private val write: (String) -> Unit,
) {
    fun next(): String {
        val id = UUID.randomUUID().toString()
        write(id)
        return id
    }

    fun accepts(request: String?): Boolean =
        !request.isNullOrBlank() && request == read()
}
