/*
 * Carries the single-logout redirect URIs as a user-session-scoped flow attribute and converts
 * them to and from two stored forms: a mapified list of strings under one key, and a raw map whose
 * value is one space-separated string. Merging is refused, so an existing attribute cannot be
 * replaced, and a copy shares the same list.
 */
package com.taldezo.iam.oauth2.domain.model.client.communication;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;
import com.taldezo.iam.flow.shared.domain.model.idpropagation.SingleLogoutRedirectUrisAttribute;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Value;

import org.apache.commons.lang3.StringUtils;

@Value
public class LogoutPropagationAttribute
        implements UserSessionScopedFlowAttribute<LogoutPropagationAttribute>,
                SingleLogoutRedirectUrisAttribute {
  private static final String URLS_KEY = "logoutPropagationUris";
  private static final String URI_DELIMITER = " ";

  /**
   * No getter is generated here; the explicit getter below returns a read-only view instead.
   */
  @Getter(value = AccessLevel.NONE)
  List<URI> sloRedirectUris;

  public LogoutPropagationAttribute(List<URI> sloRedirectUris) {
    this.sloRedirectUris = sloRedirectUris;
  }

  @Override
  public LogoutPropagationAttribute mergeWith(LogoutPropagationAttribute newAttribute) {
    // Any merge attempt fails, so the URIs stay as first stored.
    throw new FailureException("Cannot replace logout propagation URI");
  }

  @Override
  public LogoutPropagationAttribute copyAttribute() {
    return new LogoutPropagationAttribute(sloRedirectUris);
  }

  public List<URI> getSloRedirectUris() {
    return Collections.unmodifiableList(sloRedirectUris);
  }

  public MapifiedValues mapify() {
    return MapifiedValuesBuilder.mapifiedValues()
        .putIfNotEmpty(
            URLS_KEY, sloRedirectUris.stream().map(URI::toString).toList())
        .build();
  }

  public static LogoutPropagationAttribute demapify(MapifiedValues values) {
    // Reverses mapify by parsing each stored string with URI.create, which throws on malformed
    // text.
    return new LogoutPropagationAttribute(values.<String>getList(URLS_KEY).stream().map(URI::create).toList());
  }

  public static LogoutPropagationAttribute deserializeSessionAttribute(
      Map<String, String> rawValues) {
    List<URI> logoutPropagationUri =
        Optional.ofNullable(rawValues.get(URLS_KEY))
            .filter(StringUtils::isNotBlank)
            .map(uris -> Stream.of(uris.split(URI_DELIMITER)).map(URI::create).collect(Collectors.toList()))
            .orElseThrow(() -> new FailureException("Failed to deserialize logoutPropagationUri"));
    return new LogoutPropagationAttribute(logoutPropagationUri);
  }
}
