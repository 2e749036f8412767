/*
 * Builds an immutable map of authentication details for the current flow. It holds the
 * authentication time both as a Date and as epoch milliseconds, and the auth token id from a flow
 * session attribute. Each entry is added only when its source is present, so the map may be empty.
 * Both providers are resolved on every call, so the values reflect the state at call time.
 */
package com.taldezo.iam.flow.shared.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.api.domain.service.FlowAttributeService;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.AuthenticationDataValueMapProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.attributes.AuthTokenIdFlowSessionAttribute;
import com.taldezo.iam.flow.shared.domain.model.session.SuccessfulAuthenticationTimestamp;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.Builder;

/** {@link ValueMapProvider} for authentication data. */
@Builder
@LogicForConfig(AuthenticationDataValueMapProviderConfig.class)
public class AuthenticationDataValueMapProvider implements ValueMapProvider {

  /**
   * These strings are the map keys under which consumers read the values.
   */
  private static final String AUTHENTICATION_TIMESTAMP_KEY = "authentication-timestamp";
  private static final String AUTHENTICATION_TIMESTAMP_MILLIS_KEY =
      "authentication-timestamp-millis";
  private static final String AUTH_TOKEN_ID_KEY = "auth-token-id";

  private final Provider<Optional<SuccessfulAuthenticationTimestamp>> authenticationTimestamp;
  private final Provider<FlowAttributeService> attributes;

  @Inject
  public AuthenticationDataValueMapProvider(
      final Provider<Optional<SuccessfulAuthenticationTimestamp>> authenticationTimestamp,
      final Provider<FlowAttributeService> attributes) {

    this.authenticationTimestamp = authenticationTimestamp;
    this.attributes = attributes;
  }

  @Override
  public Map<String, Object> provideValueMap() {
    Map<String, Object> map = new HashMap<>();

    // The timestamp provider is resolved separately here and in the next block; both blocks add
    // their key only when a timestamp is present.
    authenticationTimestamp
        .get()
        .map(SuccessfulAuthenticationTimestamp::getAuthenticationTime)
        .map(Date::from)
        .ifPresent(date -> map.put(AUTHENTICATION_TIMESTAMP_KEY, date));

    // Stores the same instant as a long, so an instant one second after the epoch is stored as
    // 1000.
    authenticationTimestamp
        .get()
        .map(SuccessfulAuthenticationTimestamp::getAuthenticationTime)
        .ifPresent(instant -> map.put(AUTHENTICATION_TIMESTAMP_MILLIS_KEY, instant.toEpochMilli()));

    findAuthTokenId()
        .map(AuthTokenIdFlowSessionAttribute::getAuthTokenId)
        .ifPresent(authTokenId -> map.put(AUTH_TOKEN_ID_KEY, authTokenId));

    // The copy is unmodifiable. Map.copyOf rejects null values, and none can reach it, because
    // Optional.map turns a null result into an empty Optional.
    return Map.copyOf(map);
  }

  /**
   * Looks up the session attribute through the attribute service each time it is called.
   */
  private Optional<AuthTokenIdFlowSessionAttribute> findAuthTokenId() {
    return attributes.get().findAttribute(AuthTokenIdFlowSessionAttribute.class);
  }
}
