package com.taldezo.iam.authentication.domain.model.devicetoken;

import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;

import lombok.Builder;

/**
 * @param failOnChallengeRetrieve it indicates that the challenge must not be returned but the whole process of challenge retrieving must be
 *                                treated as failed in case that (1) the user in session is not identified yet, and (2) the device id is
 *                                unknown. There is no value needed if the user is already identified during challenge retrieving.
 */
@Builder
public record DeviceTokenAuthStepSettings(boolean failOnChallengeRetrieve, AuthenticationMethod authenticationMethod) {
}
