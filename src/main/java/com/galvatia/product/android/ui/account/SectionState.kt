/*
 * Models one section's load outcome; Loading and Failed are SectionState<Nothing>, so covariant
 * out T lets them stand in for any SectionState<T>.
 */
package com.galvatia.product.android.ui.account

/**
 * Load state of a single section: still loading, loaded with a value, or failed with a message.
 */
sealed class SectionState<out T> {
    data object Loading : SectionState<Nothing>()
    data class Loaded<T>(val value: T) : SectionState<T>()
    data class Failed(val message: String) : SectionState<Nothing>()
}
