package com.taldezo.iam.flow.shared.domain.service.identification;

import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.flow.shared.domain.model.userdata.IdentificationByUserDataFailure;

import java.util.Map;

/** Service for identifying user by checking the provided user data. */
public interface IdentityProvidingByUserDataService {

  /**
   * Fails when the data is missing, invalid, matches no user or matches several users. Otherwise
   * returns the identification of the single match.
   */
  Result<IdentificationResult, IdentificationByUserDataFailure> tryIdentifyByUserData(
      Map<String, String> userDataInput);

  /** Creates a user identity representing a non-existing user. */
  UserIdentity createFakeIdentity();
}
