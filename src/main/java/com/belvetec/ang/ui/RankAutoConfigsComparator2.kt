package com.belvetec.ang.ui

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Compares second alone; a null second ranks ahead of every value.
 */
private class RankAutoConfigsComparator2<T : Comparable<T>> : Comparator<Pair<String, T?>> {
    override fun compare(
        a: Pair<String, T?>,
        b: Pair<String, T?>,
    ): Int = compareValues(a.second, b.second)
}
