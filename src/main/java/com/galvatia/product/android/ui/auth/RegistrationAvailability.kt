/*
 * Three states for whether registration is available: still loading, enabled or disabled.
 */
package com.galvatia.product.android.ui.auth

enum class RegistrationAvailability {
  Loading,
  Enabled,
  Disabled,
}
