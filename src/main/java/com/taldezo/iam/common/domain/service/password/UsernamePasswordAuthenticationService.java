/*
 * Contract for password authentication: a password can be checked either for a given principal or
 * for a bare user identity. It can also open an end-to-end encryption session for the password
 * check and record a failed check.
 */
package com.taldezo.iam.common.domain.service.password;

import com.taldezo.iam.common.api.domain.model.e2ee.E2eEncryptionSession;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.password.PasswordAuthenticationResult;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;

import java.util.Optional;

public interface UsernamePasswordAuthenticationService {

  PasswordAuthenticationResult checkPassword(UserPrincipal userPrincipal, Password passwordToCheck);

  PasswordAuthenticationResult checkPassword(UserIdentity userIdentity, Password passwordToCheck);

  Optional<E2eEncryptionSession> createNewE2eEncryptionSession();

  void handleFailedPasswordCheck();
}
