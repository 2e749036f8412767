/*
 * Turns an internal token introspection result into a Nimbus success response. The active flag
 * always goes into the response. The client, subject, scope, time and binding claims are added
 * only for active tokens.
 */
package com.taldezo.iam.oauth2.infrastructure.mapper;

import com.taldezo.iam.oauth2.application.service.introspection.TokenIntrospectionResult;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenIntrospectionSuccessResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;

import java.util.Date;
import java.util.Map;

public final class TokenIntrospectionResultMapper {

  private TokenIntrospectionResultMapper() {
  }

  public static TokenIntrospectionSuccessResponse mapTokenIntrospectionResponse(TokenIntrospectionResult result) {
    // The active flag is passed to the builder's constructor, so an inactive result yields a
    // response with only that flag.
    TokenIntrospectionSuccessResponse.Builder responseBuilder = new TokenIntrospectionSuccessResponse.Builder(result.isActive());
    if (result.isActive()) {
      // The expiry is optional, and a missing one is passed as null. The generation date is read
      // as epoch milliseconds; for example, 0 becomes 1970-01-01T00:00:00Z.
      responseBuilder
          .clientID(new ClientID(result.getClientId()))
          .subject(new Subject(result.getSubject()))
          .scope(new Scope(result.getScopes().toArray(String[]::new)))
          .expirationTime(result.getExpiryDate().map(Date::new).orElse(null))
          .issueTime(new Date(result.getGenerationDate()));

      // Token binding is reported as confirmation claim
      result.getTokenBinding().ifPresent(binding -> responseBuilder.parameter("cnf", Map.of(binding.getMethod(), binding.getProof())));
    }
    return responseBuilder.build();
  }
}
