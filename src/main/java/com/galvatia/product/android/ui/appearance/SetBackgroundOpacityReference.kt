/*
 * Wraps an AppearanceStore as a (Float) -> Unit whose invoke calls setBackgroundOpacity on it,
 * with bound-function-reference metadata attached.
 */
package com.galvatia.product.android.ui.appearance

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetBackgroundOpacityReference(store: AppearanceStore) :
    FunctionReferenceImpl(1, store, AppearanceStore::class.java, "setBackgroundOpacity", "setBackgroundOpacity(F)V", 0),
    (Float) -> Unit {
    /**
     * The receiver is the store passed to the constructor.
     */
    override fun invoke(p0: Float) {
        (receiver as AppearanceStore).setBackgroundOpacity(p0)
    }
}
