// Placeholder until issue 10's screen lands.
package com.galvatia.product.android.ui.appearance

import androidx.compose.runtime.Composable
import com.galvatia.product.android.AppContainer
import com.galvatia.product.android.ui.design.MobileTopBar

@Composable
fun AppearanceScreen(container: AppContainer, onBack: () -> Unit) {
    MobileTopBar("外观", onBack)
}
