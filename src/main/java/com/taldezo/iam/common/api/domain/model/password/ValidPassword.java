package com.taldezo.iam.common.api.domain.model.password;

/**
 * Valid password according to a policy.
 */
public interface ValidPassword extends Password {

}
