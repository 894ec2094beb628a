package com.belvetec.ang.ui

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Ranks by second only, with a null second placed first.
 */
private class RankAutoConfigsComparator3<T : Comparable<T>> : Comparator<Pair<String, T?>> {
    override fun compare(
        a: Pair<String, T?>,
        b: Pair<String, T?>,
    ): Int = compareValues(a.second, b.second)
}
