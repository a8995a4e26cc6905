/*
 * Wraps an AppearanceStore as a (Float) -> Unit whose invoke calls setBackgroundOpacity on it.
 */
package com.galvatia.product.android.ui.appearance

internal class SetBackgroundOpacityReference(private val store: AppearanceStore) : (Float) -> Unit {
    /**
     * The receiver is the store passed to the constructor.
     */
    override fun invoke(opacity: Float) {
        store.setBackgroundOpacity(opacity)
    }
}
