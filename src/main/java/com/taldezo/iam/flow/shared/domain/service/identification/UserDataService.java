package com.taldezo.iam.flow.shared.domain.service.identification;

import com.taldezo.iam.base.api.domain.model.user.UserId;

import java.util.List;
import java.util.Map;

/** Service for finding user IDs matching the given user data (such as username or email). */
public interface UserDataService {

  /**
   * Returns every matching user id: empty when none match, several when the data is not unique.
   */
  List<UserId> findUsersByUserData(Map<String, String> userData);
}
