// Placeholder until issue 8's screen lands.
package com.galvatia.product.android.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.galvatia.product.android.AppContainer
import com.galvatia.product.android.R
import com.galvatia.product.android.ui.design.MobileTopBar

@Composable
fun ChatRoot(container: AppContainer, screen: ChatScreen, onScreen: (ChatScreen) -> Unit) {
    MobileTopBar(stringResource(R.string.my_characters))
}
