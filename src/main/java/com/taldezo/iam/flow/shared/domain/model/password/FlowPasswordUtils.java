package com.taldezo.iam.flow.shared.domain.model.password;

import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;

import java.util.Optional;

public final class FlowPasswordUtils {

  private FlowPasswordUtils() {}

  /**
   * Remember this password in the flow session, if an attribute name is given.
   *
   * @param password password
   * @param passwordAttributeName attribute name
   * @param flowSession flow session
   */
  public static void rememberPassword(
      Password password, Optional<String> passwordAttributeName, FlowSession flowSession) {
    // Nothing is stored when no attribute name is given; otherwise the password is put or merged
    // into the flow attributes under that name.
    passwordAttributeName
        .map(PasswordAttributeKey::new)
        .ifPresent(
            key ->
                flowSession
                    .flowAttributes()
                    .putOrMergeAttribute(
                        PasswordFlowSessionAttribute.passwordFlowSessionAttribute(key, password)));
  }
}
