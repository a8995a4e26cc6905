/*
 * Carries today's usage quota figures and the seconds left until the count resets.
 */
package com.galvatia.product.android.account

data class UsageToday(
    val limit: Long,
    val used: Long,
    val remaining: Long,
    val resetInSeconds: Long,
)
