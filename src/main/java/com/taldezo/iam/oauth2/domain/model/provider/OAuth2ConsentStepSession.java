/*
 * Per-step session state for consent, holding optional local consent data (the consent attribute
 * with its scopes) and optional remote consent data (a nonce). mapify writes each part only when
 * it is present, storing the local part as nested mapified values and the remote part as the bare
 * nonce string. demapify reads the same keys back, so keys and shapes must stay matched on both
 * sides.
 */
package com.taldezo.iam.oauth2.domain.model.provider;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.oauth2.domain.model.remoteconsent.RemoteConsentSessionNonce;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Value;

import java.util.Optional;

@Getter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public class OAuth2ConsentStepSession implements StepSession {

  private static final String LOCAL_CONSENT_SESSION_DATA_KEY = "localConsentSessionData";
  private static final String REMOTE_CONSENT_SESSION_DATA_KEY = "remoteConsentSessionData";
  /**
   * Both parts start empty, so a freshly constructed session maps to no keys.
   */
  private Optional<LocalConsentSessionData> localConsentSessionData = Optional.empty();
  private Optional<RemoteConsentSessionData> remoteConsentSessionData = Optional.empty();

  public void setLocalConsentSessionData(LocalConsentSessionData localConsentSessionData) {
    // Optional.of throws on null, whereas the remote setter turns null into empty and so clears
    // the data.
    this.localConsentSessionData = Optional.of(localConsentSessionData);
  }

  public void setRemoteConsentSessionData(RemoteConsentSessionData remoteConsentSessionData) {
    this.remoteConsentSessionData = Optional.ofNullable(remoteConsentSessionData);
  }

  @Override
  public MapifiedValues mapify() {
    return MapifiedValuesBuilder.mapifiedValues()
        .putIfPresent(LOCAL_CONSENT_SESSION_DATA_KEY,
            localConsentSessionData.map(lcsd -> lcsd.getLocalConsentWithScopes().mapify()))
        .putIfPresent(REMOTE_CONSENT_SESSION_DATA_KEY,
            remoteConsentSessionData.map(rcsd -> rcsd.nonce.getNonce()))
        .build();
  }

  public static OAuth2ConsentStepSession demapify(MapifiedValues values) {
    // The local lambda ignores its argument and re-reads the key through demapifyValue to rebuild
    // the consent attribute. The remote value is cast to the nonce string.
    return new OAuth2ConsentStepSession(
        values.transformOptional(LOCAL_CONSENT_SESSION_DATA_KEY,
            v -> new LocalConsentSessionData(
                values.demapifyValue(LOCAL_CONSENT_SESSION_DATA_KEY, OAuth2LocalConsentAttribute::demapify))),
        values.transformOptional(REMOTE_CONSENT_SESSION_DATA_KEY,
            v -> new RemoteConsentSessionData(new RemoteConsentSessionNonce((String) v)))
    );
  }


  @Value
  public static class LocalConsentSessionData {

    OAuth2LocalConsentAttribute localConsentWithScopes;

  }

  @Value
  public static class RemoteConsentSessionData {

    RemoteConsentSessionNonce nonce;

  }

}
