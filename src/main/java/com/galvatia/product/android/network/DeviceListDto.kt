/*
 * Encodes or decodes a JSON object whose devices array holds DeviceDto entries.
 */
package com.galvatia.product.android.network

import kotlinx.serialization.Serializable

@Serializable
data class DeviceListDto(val devices: List<DeviceDto>)
