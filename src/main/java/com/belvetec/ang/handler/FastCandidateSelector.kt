package com.belvetec.ang.handler

import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * Decides which of several candidate proxy configs gets tried under a *time budget*.
 *
 * It launches a probe for every candidate concurrently, collects results
 * as they arrive, and stops waiting once one config is within [acceptableMs]
 * and the grace window has passed. If nothing is acceptable before [budgetMs],
 * it returns whatever was collected so far; if the caller cancels, it throws
 * [kotlinx.coroutines.CancellationException].
 *
 * Pure apart from the injected [probe].
 */
object FastCandidateSelector {

    /**
     * @param probe returns a latency in ms for a config, or a negative value if it
     *   could not be confirmed usable. Called concurrently for all candidates;
     *   a probe that throws is recorded as -1.
     * @param budgetMs hard ceiling on the whole selection (default 30 s).
     * @param acceptableMs a positive result at or under this counts as good enough to stop early.
     * @param graceMs after the first acceptable result, keeps draining for this long
     *   (or until all candidates report) so the *best* can be picked, not just the first.
     * @return all results gathered, in arrival order.
     */
    suspend fun <T> measure(
        candidates: List<T>,
        budgetMs: Long = 30_000L,
        acceptableMs: Long = 1500L,
        graceMs: Long = 250L,
        probe: suspend (T) -> Long
    ): List<Pair<T, Long>> = coroutineScope {
        // UNLIMITED means send never suspends, so late probes cannot block once nobody is
        // receiving.
        val channel = Channel<Pair<T, Long>>(Channel.UNLIMITED)
        val collected = mutableListOf<Pair<T, Long>>()
        val jobs = candidates.map { candidate ->
            launch {
                val delay = try {
                    probe(candidate)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so a cancelled probe is not recorded as -1 and does
                    // not send a result. A probe's own timeout, while the selection runs, is -1.
                    if (!isActive) throw e
                    -1L
                } catch (e: Exception) {
                    -1L
                }
                channel.send(candidate to delay)
            }
        }
        try {
            withTimeoutOrNull(budgetMs) {
                repeat(candidates.size) {
                    val result = channel.receive()
                    collected.add(result)
                    // Zero and negative results never count as acceptable. Only 1..acceptableMs
                    // ends the wait early.
                    if (result.second in 1..acceptableMs) {
                        // One was acceptable: drain a short grace window so a
                        // better result arriving mid-way isn't missed.
                        withTimeoutOrNull(graceMs) {
                            // Stops once every candidate has reported, without waiting out the
                            // grace window.
                            while (collected.size < candidates.size) collected.add(channel.receive())
                        }
                        return@withTimeoutOrNull
                    }
                }
            }
        } finally {
            // Cancelling unfinished probes here is what lets coroutineScope return right after an
            // early stop, a budget timeout or a caller cancel. Otherwise it would wait for every
            // child.
            jobs.forEach { it.cancel() }
            channel.cancel()
        }
        collected
    }
}
