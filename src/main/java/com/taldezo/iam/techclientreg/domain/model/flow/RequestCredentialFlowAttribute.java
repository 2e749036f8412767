/*
 * Carries the credential used to authenticate an initial registration access token request as a
 * flow-scoped attribute, round-tripping it through mapified values. Lombok generates the
 * constructor, getter and equality for the single credential field. On merge the newer attribute
 * simply replaces the older one, and mapify and demapify share one key so stored values can be
 * restored.
 */
package com.taldezo.iam.techclientreg.domain.model.flow;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.domain.service.mapification.Mapifier;
import com.taldezo.iam.flow.api.domain.model.session.SingleFlowScopedFlowAttribute;
import com.taldezo.iam.techclientreg.api.domain.model.request.RequestCredential;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

/**
 * Attribute that contains a credential required to authenticate an initial registration access token request.
 */
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor(onConstructor_ = @SuppressFBWarnings(justification = "generated code"))
@Getter
@EqualsAndHashCode
public final class RequestCredentialFlowAttribute
  implements SingleFlowScopedFlowAttribute<RequestCredentialFlowAttribute> {

  /**
   * Key shared by mapify and demapify; both must agree for a stored credential to be found again.
   */
  private static final String REQUEST_CREDENTIAL_KEY = "credential";

  @Override
  public RequestCredentialFlowAttribute mergeWith(RequestCredentialFlowAttribute newAttribute) {
    // Last writer wins: the existing credential is discarded.
    return newAttribute;
  }

  public MapifiedValues mapify() {
    return MapifiedValuesBuilder.mapifiedValues()
      .put(REQUEST_CREDENTIAL_KEY, Mapifier.getInstance().mapify(credential))
      .build();
  }

  @SuppressWarnings("SameNameButDifferent")
  public static RequestCredentialFlowAttribute demapify(MapifiedValues values) {
    // Rebuilds the attribute from the credential that mapify stored.
    return new RequestCredentialFlowAttribute(
      values.demapifyValue(REQUEST_CREDENTIAL_KEY, Mapifier.getInstance()::demapify));
  }

  /**
   * Declared last but still the only constructor argument, since the static key is not an instance
   * field.
   */
  RequestCredential credential;
}
