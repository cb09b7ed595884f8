/*
 * Orders items, cast to Snipe, by id from largest to smallest.
 */
package jp.velledor.watchsnipe

import java.util.Comparator

/** id の降順の比較器 */
class SnipeIdDescendingComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues((o2 as Snipe).id, (o1 as Snipe).id)
}
