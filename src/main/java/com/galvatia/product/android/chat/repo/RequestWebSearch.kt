/*
 * Sends a web search query through the slow API client and returns the raw Retrofit response.
 */
package com.galvatia.product.android.chat.repo

import com.galvatia.product.android.chat.protocol.SearchRequestV1
import com.galvatia.product.android.chat.protocol.SearchResponseV1
import retrofit2.Response

/**
 * Queries are cut to 2000 characters, and a blank query is replaced by a fixed default term.
 */
suspend fun ChatRepository.requestWebSearch(
    authorization: String,
    query: String,
): Response<SearchResponseV1> =
    apiClient.slowApi.searchWeb(
        authorization = authorization,
        body = SearchRequestV1(query = query.take(2000).ifBlank { "闲聊" }),
    )
