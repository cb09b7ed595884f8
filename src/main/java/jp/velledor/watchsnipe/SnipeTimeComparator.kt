/*
 * Orders snipes earliest first by endAt, using fireAt instead when endAt is 0 or negative.
 */
package jp.velledor.watchsnipe

import java.util.Comparator

/** 終了時刻(無ければ発火時刻)が早い順の比較器 */
class SnipeTimeComparator : Comparator<Snipe> {
    override fun compare(o1: Snipe, o2: Snipe): Int {
        val a = if (o1.endAt > 0) o1.endAt else o1.fireAt
        val b = if (o2.endAt > 0) o2.endAt else o2.fireAt
        return compareValues(a, b)
    }
}
