/*
 * Wraps an application id string that is rejected with FailureException when null or blank,
 * converts it to an ApplicationId, and prints as the raw id.
 */
package com.taldezo.iam.authentication.domain.model.session;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.flow.api.domain.model.flow.ApplicationId;

import org.apache.commons.lang3.StringUtils;

public record CurrentApplicationId(String id) {

  public CurrentApplicationId {
    FailureException.checkTrue(StringUtils.isNotBlank(id), "ID must not be null or blank");
  }

  public ApplicationId applicationId() {
    return ApplicationId.applicationId(id);
  }

  @Override
  public String toString() {
    return id;
  }

}
