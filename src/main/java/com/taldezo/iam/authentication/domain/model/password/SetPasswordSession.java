/*
 * Holds the optional end-to-end encryption session of the set-password step and converts it to and
 * from MapifiedValues under one key, so the step session can be stored and restored.
 */
package com.taldezo.iam.authentication.domain.model.password;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.e2ee.E2eEncryptionSession;
import com.taldezo.iam.common.domain.service.mapification.Mapifier;
import com.taldezo.iam.flow.shared.api.domain.model.e2ee.E2eEncryptionStepSession;

import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class SetPasswordSession implements E2eEncryptionStepSession {
  /**
   * mapify and demapify both use this key, so changing it prevents sessions stored under the old
   * key from being read back.
   */
  public static final String EE2E_SESSION_KEY = "e2ee";

  @Getter
  private final Optional<E2eEncryptionSession> e2eEncryptionSession;

  @Override
  public MapifiedValues mapify() {
    // putIfPresent writes no entry when there is no encryption session, so the restored session
    // also has none.
    return MapifiedValuesBuilder.mapifiedValues()
        .putIfPresent(EE2E_SESSION_KEY, e2eEncryptionSession.map(Mapifier.getInstance()::mapify))
        .build();
  }

  public static SetPasswordSession demapify(MapifiedValues values) {
    return new SetPasswordSession(values.demapifyOptional(EE2E_SESSION_KEY, Mapifier.getInstance()::demapify));
  }

}
