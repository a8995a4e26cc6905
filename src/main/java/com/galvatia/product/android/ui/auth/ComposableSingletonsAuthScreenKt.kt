/*
 * Holds five composable lambdas, each drawing one auth string resource in a Text that is resolved
 * at composition time. As properties of an object, each lambda instance is created once and shared
 * by every caller.
 */
package com.galvatia.product.android.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.galvatia.product.android.R

public object ComposableSingletonsAuthScreenKt {
  internal val forgotPasswordLabel: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(R.string.auth_forgot_password))
  }

  internal val registerLabel: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(R.string.auth_register))
  }

  /**
   * Unlike the RowScope lambdas, this one takes no receiver, so it fits plain () -> Unit slots.
   */
  internal val emailLabel: @Composable() (() -> Unit) = {
    Text(stringResource(R.string.auth_email))
  }

  internal val codeLabel: @Composable() (() -> Unit) = {
    Text(stringResource(R.string.auth_code))
  }

  internal val backToLoginLabel: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(R.string.auth_back_to_login))
  }
}
