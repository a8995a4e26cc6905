/*
 * Serializable error details holding an optional list of field strings.
 */
package com.galvatia.product.android.network

import kotlinx.serialization.Serializable

@Serializable
data class ErrorDetailsDto(
    val fields: List<String>? = null,
)
