/*
 * Pairs a user id with a character id as one value-equality key.
 */
package com.galvatia.product.android.chat.run

data class RunKey(val userId: String, val characterId: String)
