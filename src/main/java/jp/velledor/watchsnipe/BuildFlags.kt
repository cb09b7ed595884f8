package jp.velledor.watchsnipe

/** ビルドごとのフラグ */
object BuildFlags {
    /** 実際に入札してよいか */
    val ALLOW_REAL_BID: Boolean = true
}
