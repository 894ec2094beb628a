/*
 * Sorts the server whose guid equals lastWorking first; any other pair compares equal, leaving
 * their order to the sort.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.dto.ServersCache

class LastWorkingFirstComparator(
    private val lastWorking: String?
) : java.util.Comparator<ServersCache> {
    override fun compare(a: ServersCache, b: ServersCache): Int {
        val aLast = if (a.guid == lastWorking) 0 else 1
        val bLast = if (b.guid == lastWorking) 0 else 1
        return compareValues(
            aLast,
            bLast
        )
    }
}
