/*
 * Keeps an optional OAuth2 client session and an optional OAuth2 credential for a flow step, and
 * turns them into and back from MapifiedValues. mapify writes each present value under its own key
 * and skips empty ones. demapify reads the same keys back through the private all-args
 * constructor, so the keys must match in both methods. The setters wrap values in Optional, and
 * only the client session can be cleared.
 */
package com.taldezo.iam.oauth2.domain.model.sso;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.domain.service.mapification.Mapifier;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.login.api.domain.model.oauth2.OAuth2Credential;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientSession;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class OAuth2SsoStepSession implements StepSession {

  /**
   * These keys are shared by mapify and demapify, so renaming one stops older stored values from
   * being read back.
   */
  private static final String SESSION_KEY = "session";
  private static final String CREDENTIAL_KEY = "credential";

  @Getter
  private Optional<OAuth2ClientSession> clientSession = Optional.empty();

  @Getter
  private Optional<OAuth2Credential> credential = Optional.empty();

  /**
   * Optional.of throws NullPointerException on null, so use clearClientSession to empty the field.
   */
  public void setClientSession(OAuth2ClientSession clientSession) {
    this.clientSession = Optional.of(clientSession);
  }

  public void setCredential(OAuth2Credential credential) {
    this.credential = Optional.of(credential);
  }

  public void clearClientSession() {
    this.clientSession = Optional.empty();
  }

  /**
   * The client session is mapified by its own method and the credential by the shared Mapifier
   * instance; an empty field adds no entry.
   */
  @Override
  public MapifiedValues mapify() {
    return MapifiedValuesBuilder.mapifiedValues()
        .putIfPresent(SESSION_KEY, clientSession.map(OAuth2ClientSession::mapify))
        .putIfPresent(CREDENTIAL_KEY, credential.map(Mapifier.getInstance()::mapify))
        .build();
  }

  /**
   * A key missing from the values yields Optional.empty for that field.
   */
  public static OAuth2SsoStepSession demapify(MapifiedValues values) {
    return new OAuth2SsoStepSession(
        values.demapifyOptional(SESSION_KEY, OAuth2ClientSession::demapify),
        values.demapifyOptional(CREDENTIAL_KEY, Mapifier.getInstance()::demapify));
  }

}
