/*
 * Orders snipes by id from largest to smallest.
 */
package jp.velledor.watchsnipe

import java.util.Comparator

/** id の降順の比較器 */
class SnipeIdDescendingComparator : Comparator<Snipe> {
    override fun compare(o1: Snipe, o2: Snipe): Int = compareValues(o2.id, o1.id)
}
