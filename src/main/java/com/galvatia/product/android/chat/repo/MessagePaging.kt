/*
 * Trims rows to one page and flags whether extra rows exist, so 21 rows with limit 20 give 20 rows
 * and true.
 */
package com.galvatia.product.android.chat.repo

fun <T> newestFirstPage(rows: List<T>, limit: Int): Pair<List<T>, Boolean> {
    require(limit > 0) { "limit must be positive" }
    val hasMore = rows.size > limit
    return (if (hasMore) rows.take(limit) else rows) to hasMore
}
