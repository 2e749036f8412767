/*
 * Ways in which a client's audience claim can be validated.
 */
package com.taldezo.iam.oauth2.domain.model.client;

public enum AudienceClaimValidationMethod {

    STANDARD,
    REDIRECT_URL,
    CUSTOM

}
