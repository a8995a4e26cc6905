/*
 * Same adapter shape, forwarding each Float to the store's setBubbleOpacity through a bound
 * one-argument function reference.
 */
package com.galvatia.product.android.ui.appearance

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetBubbleOpacityReference(store: AppearanceStore) :
    FunctionReferenceImpl(1, store, AppearanceStore::class.java, "setBubbleOpacity", "setBubbleOpacity(F)V", 0),
    (Float) -> Unit {
    override fun invoke(p0: Float) {
        (receiver as AppearanceStore).setBubbleOpacity(p0)
    }
}
