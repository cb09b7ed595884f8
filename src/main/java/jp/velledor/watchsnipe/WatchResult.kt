/*
 * Bundles a fetched item list with login, blocked and empty flags and an error string.
 */
package jp.velledor.watchsnipe

data class WatchResult(
    val items: List<WatchItem>,
    val login: Boolean,
    val blocked: Boolean,
    val empty: Boolean,
    val error: String
)
