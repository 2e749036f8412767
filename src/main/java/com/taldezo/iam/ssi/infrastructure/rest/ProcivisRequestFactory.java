/*
 * Declares one builder per Procivis endpoint; each returns a complete HttpRequest with method,
 * URI, headers and any JSON body, without sending it. Every method takes forceAuthTokenRefresh.
 * The Desk implementation acts on it when its token provider is caching, while the Core
 * implementation supplies no token at all.
 */
package com.taldezo.iam.ssi.infrastructure.rest;

import com.taldezo.iam.core.domain.model.http.HttpRequest;
import com.taldezo.iam.ssi.infrastructure.service.procivis.transfer.request.CredentialClaim;

/**
 * Interface for requests to the Procivis API.
 * Implementations depend on the Procivis service.
 * @see AbstractProcivisRequestFactory
 */
public interface ProcivisRequestFactory {

   HttpRequest listProofSchemasRequestFor(String proofSchemaName, boolean forceAuthTokenRefresh);

   HttpRequest listDidsRequestFor(String did, boolean forceAuthTokenRefresh);

   HttpRequest createProofRequestFor(String proofSchemaId, String didId,
                                     String exchangeProtocol, boolean forceAuthTokenRefresh);

   HttpRequest shareProofRequestFor(String proofRequestId, boolean forceAuthTokenRefresh);

   HttpRequest retrieveProofRequestFor(String proofRequestId, boolean forceAuthTokenRefresh);

   HttpRequest listCredentialSchemasRequestFor(String credentialSchemaName,
                                               boolean forceAuthTokenRefresh);

   HttpRequest retrieveCredentialSchemaRequestFor(String credentialSchemaId,
                                                  boolean forceAuthTokenRefresh);

   HttpRequest createCredentialRequestFor(String credentialSchemaId, String didId,
                                        CredentialClaim[] claims,
                                        String exchangeProtocol, boolean forceAuthTokenRefresh);

   /**
    * Issuing is modelled as sharing: AbstractProcivisRequestFactory posts to the credential's
    * share sub-path.
    */
   HttpRequest issueCredentialRequestFor(String credentialId, boolean forceAuthTokenRefresh);

   HttpRequest retrieveCredentialRequestFor(String credentialId, boolean forceAuthTokenRefresh);


}
