/*
 * Reads the legal documents (privacy policy and terms) from the control plane and records the
 * user's acceptance of a version. The documents are public; the acceptance is sent with the
 * session's access token through SessionManager.withAccessToken.
 */
package com.galvatia.product.android.legal

import com.galvatia.product.android.chat.protocol.LegalAcceptanceRequestV1
import com.galvatia.product.android.chat.protocol.LegalAcceptanceResponseV1
import com.galvatia.product.android.chat.protocol.LegalDocumentsV1
import com.galvatia.product.android.network.ApiClient
import com.galvatia.product.android.network.ProtocolFailure
import com.galvatia.product.android.session.SessionManager

class LegalRepository(private val client: ApiClient, private val sessionManager: SessionManager) {
    suspend fun documents(): LegalDocumentsV1 {
        val documents = client.execute { client.api.legalDocuments() }
        // A reply in another schema never reaches the screens.
        if (documents.protocolVersion != "d7.v1") throw ProtocolFailure("unexpected legal protocol")
        return documents
    }

    suspend fun accept(version: String): LegalAcceptanceResponseV1 = sessionManager.withAccessToken { token ->
        client.execute { client.api.recordLegalAcceptance(token, LegalAcceptanceRequestV1(version, "android")) }
    }
}
