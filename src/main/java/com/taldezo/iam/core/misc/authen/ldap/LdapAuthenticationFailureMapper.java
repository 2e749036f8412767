package com.taldezo.iam.core.misc.authen.ldap;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;

import jakarta.annotation.Nullable;

/** Handle mapping of LDAP errors to authentication results. */
public interface LdapAuthenticationFailureMapper {

  /**
   * Mapping of an LDAP error to AuthenticationFailed.
   *
   * @param resultCode result code of a LDAPException
   * @param errorMessage result message of a LDAPException
   * @param authenticatee authentication principal
   * @return null if authentication is valid
   */
  @Nullable
  AuthenticationFailed getAuthenticationFailure(int resultCode, String errorMessage, Authentee authenticatee);

  /**
   * Mapping of an LDAP error to more detail.
   *
   * @param resultCode result code of a LDAPException
   * @param errorMessage result message of a LDAPException
   * @return LdapAuthenticationFailureMapper.DetailedFailure mapped to resultCode.
   */
  DetailedFailure getDetailedFailure(int resultCode, String errorMessage);

  /**
   * Detailed failure for more fine grained authentication results.
   */
  enum DetailedFailure {
    /**
     * Each constant names one reason a result code can map to. The ACCOUNT_ values describe the
     * account state and the PASSWORD_ values the credential.
     */
    ACCOUNT_DISABLED,
    ACCOUNT_LOCKED,
    ACCOUNT_EXPIRED,
    USER_NOT_FOUND,
    INVALID_CREDENTIALS,
    NOT_PERMITTED_THIS_TIME,
    NOT_PERMITTED_FROM_HERE,
    PASSWORD_EXPIRED,
    MUST_RESET_PASSWORD,
    /**
     * Catch-all for result codes that match none of the reasons above.
     */
    UNKNOWN
  }
}
