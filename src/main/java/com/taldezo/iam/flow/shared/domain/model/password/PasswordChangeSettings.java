package com.taldezo.iam.flow.shared.domain.model.password;

import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.e2ee.E2eEncryptionSession;
import com.taldezo.iam.flow.api.domain.model.redflag.RedFlag;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;

import lombok.Builder;
import lombok.Value;

import java.util.Optional;

/** Settings for the {@link PasswordChangeStep}. */
@Value
@Builder
public class PasswordChangeSettings {

  /** Number of allowed old password attempts. */
  Optional<Integer> oldPasswordAttempts;
  /** Flag if the old password is required. */
  boolean oldPasswordRequired;
  /** optionally, the name of the flow session attribute to remember the password in */
  Optional<String> passwordAttributeName;
  /** The authentication method used for password change. */
  AuthenticationMethod authenticationMethod;
  /** The optional red flag. */
  Optional<RedFlag> redFlag;
  /** The end-to-end encryption use case. */
  E2eEncryptionSession.E2eEncryptionUseCase e2eEncryptionUseCase;
  /** The step action. */
  StepAction stepAction;
  /** The description. */
  String description;
}
