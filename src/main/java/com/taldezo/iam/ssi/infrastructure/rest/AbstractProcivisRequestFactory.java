/*
 * Builds ready-to-send HTTP requests for the Procivis REST API to list, create, share and retrieve
 * schemas, DIDs, proofs and credentials. Each public method picks a GET or POST builder. It then
 * appends a ProcivisApiPath, plus an optional ID and 'share' segment, to the base URL from
 * procivisUrl. POSTs that carry a payload serialize a transfer object to UTF-8 JSON. Subclasses
 * supply the base URL and the token, and may extend list query parameters through
 * withListEndpointParams. The forceAuthTokenRefresh flag is only passed on to accessToken.
 */
package com.taldezo.iam.ssi.infrastructure.rest;

import com.taldezo.iam.base.domain.service.uri.IamUriBuilder;
import com.taldezo.iam.base.misc.json.JsonCoding;
import com.taldezo.iam.core.domain.model.http.HttpRequest;
import com.taldezo.iam.core.domain.model.http.HttpRequestBody;
import com.taldezo.iam.core.domain.model.http.HttpRequestMethod;
import com.taldezo.iam.core.domain.model.http.HttpRequestParameter;
import com.taldezo.iam.ssi.infrastructure.service.procivis.transfer.request.CreateProofRequest;
import com.taldezo.iam.ssi.infrastructure.service.procivis.transfer.request.CredentialClaim;
import com.taldezo.iam.ssi.infrastructure.service.procivis.transfer.request.IssueCredentialRequest;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.stream.Stream;

import static com.taldezo.iam.base.domain.service.uri.IamUriBuilder.fromUri;
import static com.taldezo.iam.core.domain.model.http.HttpRequestBody.httpRequestBody;
import static com.taldezo.iam.core.domain.model.http.HttpRequestHeader.httpRequestHeader;
import static com.taldezo.iam.core.domain.model.http.HttpRequestHeaders.httpRequestHeaders;
import static com.taldezo.iam.core.domain.model.http.HttpRequestParameter.httpRequestParameter;
import static com.taldezo.iam.core.domain.model.http.HttpRequestUri.httpRequestUri;
import static com.taldezo.iam.ssi.infrastructure.rest.ProcivisApiPath.CREDENTIAL;
import static com.taldezo.iam.ssi.infrastructure.rest.ProcivisApiPath.CREDENTIAL_SCHEMA;
import static com.taldezo.iam.ssi.infrastructure.rest.ProcivisApiPath.DID;
import static com.taldezo.iam.ssi.infrastructure.rest.ProcivisApiPath.PROOF_REQUEST;
import static com.taldezo.iam.ssi.infrastructure.rest.ProcivisApiPath.PROOF_SCHEMA;

/**
 * REST request factory for all Procivis communication that can be
 * reused across SSM API specs.
 */
public abstract class AbstractProcivisRequestFactory implements ProcivisRequestFactory {

   /**
    * Base URL that every API path is appended to.
    */
   protected abstract URI procivisUrl();
   /**
    * Token for the Authorization header; empty means requests go out without one. forceRefresh
    * carries the public methods' forceAuthTokenRefresh argument.
    */
   protected abstract Optional<String> accessToken(boolean forceRefresh);

   @Override
   public HttpRequest listProofSchemasRequestFor(String proofSchemaName, boolean forceAuthTokenRefresh) {
      return listProofSchemasRequestFor(forceAuthTokenRefresh, httpRequestParameter("name", proofSchemaName));
   }

   /**
    * Shared shape of the list endpoints: the path has no ID segment, and filters travel as query
    * parameters after withListEndpointParams has had the chance to add more. For example, listing
    * proof schemas named 'kyc' starts with the single parameter name=kyc.
    */
   private HttpRequest listProofSchemasRequestFor(boolean forceAuthTokenRefresh, HttpRequestParameter... params) {
      return getRequestBuilder(forceAuthTokenRefresh)
         .uri(
            httpRequestUri(
               procivisPath(PROOF_SCHEMA.path()).build().toString(),
               withListEndpointParams(params)
            )
         )
         .build();
   }

   @Override
   public HttpRequest listDidsRequestFor(String did, boolean forceAuthTokenRefresh) {
      return listDidsRequestFor(forceAuthTokenRefresh, httpRequestParameter("did", did));
   }

   /**
    * Filters DIDs by the DID value through the 'did' query parameter, not by name.
    */
   private HttpRequest listDidsRequestFor(boolean forceAuthTokenRefresh, HttpRequestParameter... params) {
      return getRequestBuilder(forceAuthTokenRefresh)
         .uri(
            httpRequestUri(
               procivisPath(DID.path()).build().toString(),
               withListEndpointParams(params)
            )
         )
         .build();
   }

   @Override
   public HttpRequest createProofRequestFor(String proofSchemaId, String didId, String exchangeProtocol, boolean forceAuthTokenRefresh) {
      // Sends schema ID, DID ID and exchange protocol as a JSON CreateProofRequest body.
      return postRequestBuilder(forceAuthTokenRefresh)
         .uri(httpRequestUri(procivisPath(PROOF_REQUEST.path()).build()))
         .body(toBody(new CreateProofRequest(proofSchemaId, didId, exchangeProtocol)))
         .build();
   }

   @Override
   public HttpRequest shareProofRequestFor(String proofRequestId, boolean forceAuthTokenRefresh) {
      // POST with no body to the proof request's 'share' sub-path.
      return postRequestBuilder(forceAuthTokenRefresh)
         .uri(httpRequestUri(procivisPath(PROOF_REQUEST.path()).path(proofRequestId).path("share").build()))
         .build();
   }

   @Override
   public HttpRequest retrieveProofRequestFor(String proofRequestId, boolean forceAuthTokenRefresh) {
      return getRequestBuilder(forceAuthTokenRefresh)
         .uri(httpRequestUri(procivisPath(PROOF_REQUEST.path()).path(proofRequestId).build()))
         .build();
   }

   @Override
   public HttpRequest listCredentialSchemasRequestFor(String credentialSchemaName,
                                                      boolean forceAuthTokenRefresh) {
      return listCredentialSchemasRequestFor(forceAuthTokenRefresh, httpRequestParameter("name", credentialSchemaName));
   }

   private HttpRequest listCredentialSchemasRequestFor(boolean forceAuthTokenRefresh, HttpRequestParameter... params) {
      return getRequestBuilder(forceAuthTokenRefresh)
         .uri(
            httpRequestUri(
               procivisPath(CREDENTIAL_SCHEMA.path()).build().toString(),
               withListEndpointParams(params)
            )
         )
         .build();
   }

   /**
    * The default keeps the caller's parameters unchanged. Subclasses override it to append
    * parameters to every list request.
    */
   protected HttpRequestParameter[] withListEndpointParams(HttpRequestParameter[] params) {
      return params;
   }

   @Override
   public HttpRequest retrieveCredentialSchemaRequestFor(String credentialSchemaId,
                                                         boolean forceAuthTokenRefresh) {
      return getRequestBuilder(forceAuthTokenRefresh)
         .uri(httpRequestUri(procivisPath(CREDENTIAL_SCHEMA.path()).path(credentialSchemaId).build()))
         .build();
   }

   @Override
   public HttpRequest createCredentialRequestFor(String credentialSchemaId,
                                                 String didId,
                                                 CredentialClaim[] claims,
                                                 String exchangeProtocol,
                                                 boolean forceAuthTokenRefresh) {

      // IssueCredentialRequest takes the exchange protocol before the claims, unlike this method's
      // parameter order.
      return postRequestBuilder(forceAuthTokenRefresh)
         .uri(httpRequestUri(procivisPath(CREDENTIAL.path()).build()))
         .body(toBody(new IssueCredentialRequest(credentialSchemaId, didId, exchangeProtocol, claims)))
         .build();
   }

   @Override
   public HttpRequest issueCredentialRequestFor(String credentialId, boolean forceAuthTokenRefresh) {
      // Issuing is a POST without body to the credential's 'share' sub-path.
      return postRequestBuilder(forceAuthTokenRefresh)
         .uri(httpRequestUri(procivisPath(CREDENTIAL.path()).path(credentialId).path("share").build()))
         .build();
   }

   @Override
   public HttpRequest retrieveCredentialRequestFor(String credentialId, boolean forceAuthTokenRefresh) {
      return getRequestBuilder(forceAuthTokenRefresh)
         .uri(httpRequestUri(procivisPath(CREDENTIAL.path()).path(credentialId).build()))
         .build();
   }

   /**
    * Joins the base URL with the resource path, for example the segments api/proof-schema/v1 for
    * PROOF_SCHEMA.
    */
   private IamUriBuilder procivisPath(URI pathToAppend) {
      return fromUri(procivisUrl()).path(pathToAppend.toString());
   }

   /**
    * Serializes the transfer object with JsonCoding and encodes the JSON text as UTF-8 bytes.
    */
   private HttpRequestBody toBody(Object requestBody) {
      return httpRequestBody(JsonCoding.toJson(requestBody).getBytes(StandardCharsets.UTF_8));
   }

   private HttpRequest.HttpRequestBuilder getRequestBuilder(boolean forceTokenRefresh) {
      // The Optional token becomes a list of zero or one Authorization header. A factory with no
      // token therefore sends GET requests with no headers at all.
      return HttpRequest.builder().headers(httpRequestHeaders(accessToken(forceTokenRefresh).map(token -> httpRequestHeader("Authorization", bearer(token)))
            .stream()
            .toList()))
         .method(HttpRequestMethod.GET);
   }

   private HttpRequest.HttpRequestBuilder postRequestBuilder(boolean forceTokenRefresh) {
      // Content-Type always comes first, and Authorization follows only when a token is present,
      // giving one or two headers.
      return HttpRequest.builder().headers(httpRequestHeaders(Stream.concat(
            Stream.of(httpRequestHeader("Content-Type", "application/json")),
            accessToken(forceTokenRefresh).map(token -> httpRequestHeader("Authorization", bearer(token)))
               .stream())
         .toList()))
         .method(HttpRequestMethod.POST);
   }

   /**
    * For example, token abc becomes 'Bearer abc'.
    */
   private static String bearer(String token) {
      return "Bearer " + token;
   }
}
