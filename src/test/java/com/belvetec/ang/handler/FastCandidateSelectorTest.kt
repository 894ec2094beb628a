/*
 * Checks that FastCandidateSelector.measure turns a probe's own timeout into -1 and keeps the
 * other probe's value.
 */
package com.belvetec.ang.handler

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FastCandidateSelectorTest {
    @Test
    fun aProbeThatTimesOutByItselfIsRecordedAsAFailure() = runBlocking {
        val started = System.currentTimeMillis()
        // The slow probe returns 3000 at once. The other probe throws a timeout cancellation after
        // 50 ms, which must not abort the whole measurement.
        val measured = FastCandidateSelector.measure(listOf("slow", "timing-out"), budgetMs = 10_000L) { candidate ->
            if (candidate == "slow") 3_000L else withTimeout(50L) { delay(1_000L); 100L }
        }
        assertEquals(setOf("slow" to 3_000L, "timing-out" to -1L), measured.toSet())
        // Every candidate reported, so the selection ends without waiting out its budget.
        assertTrue(System.currentTimeMillis() - started < 5_000L)
    }
}
