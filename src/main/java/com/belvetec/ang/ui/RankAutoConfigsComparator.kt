/*
 * Orders pairs by their second value only, ignoring the string; compareValues sorts a null value
 * before any non-null one.
 */
package com.belvetec.ang.ui

import java.util.Comparator

internal class RankAutoConfigsComparator<T : Comparable<T>> : Comparator<Pair<String, T?>> {
    override fun compare(
        a: Pair<String, T?>,
        b: Pair<String, T?>,
    ): Int = compareValues(a.second, b.second)
}
