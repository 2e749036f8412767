/*
 * Defines storage for credentials grouped by user, plus a bulk rename of the stored user names.
 */
package com.taldezo.iam.ssi.domain.model.vc;

import com.taldezo.iam.base.api.domain.model.user.UserId;

import java.util.Set;

public interface VerifiableCredentialRepository {

  void save(VerifiableCredential verifiableCredential);

  Set<VerifiableCredential> findByUserId(UserId userId);

  void deleteByUserId(UserId userId);

  /**
   * Takes plain old and new names rather than UserId values.
   */
  void updateUserName(String oldUserName, String newUserName);
}
