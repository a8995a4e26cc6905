package com.galvatia.product.android.update

/** 更新校验/下载失败（带可读原因）。 */
class UpdateException(message: String) : Exception(message)
