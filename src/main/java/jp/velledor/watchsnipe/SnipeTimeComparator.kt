/*
 * Orders items, cast to Snipe, earliest first by endAt, using fireAt instead when endAt is 0 or
 * negative.
 */
package jp.velledor.watchsnipe

import java.util.Comparator

/** 終了時刻(無ければ発火時刻)が早い順の比較器 */
class SnipeTimeComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val a = (o1 as Snipe).let { if (it.endAt > 0) it.endAt else it.fireAt }
        val b = (o2 as Snipe).let { if (it.endAt > 0) it.endAt else it.fireAt }
        return compareValues(a, b)
    }
}
