/*
 * Same adapter shape, forwarding each Float to the store's setBubbleOpacity through a bound
 * one-argument function reference.
 */
package com.galvatia.product.android.ui.appearance

internal class SetBubbleOpacityReference(private val store: AppearanceStore) : (Float) -> Unit {
    override fun invoke(opacity: Float) {
        store.setBubbleOpacity(opacity)
    }
}
