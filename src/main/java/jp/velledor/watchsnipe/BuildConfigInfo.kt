/*
 * Holds the build's version string as a fixed constant.
 */
package jp.velledor.watchsnipe

/** ビルドのバージョン情報 */
object BuildConfigInfo {
    val VERSION: String = "1.0"
}
