/*
 * Gives callers a distinct injectable entry point for access-token validation that passes each
 * request unchanged to OAuth2AccessTokenAccessValidator.
 */
package com.taldezo.iam.oauth2.infrastructure.validation;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.oauth2.domain.model.credential.OAuth2AccessInfo;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2ValidationResult;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;

public class OAuth2ResourceAccess {

    private final OAuth2AccessTokenAccessValidator accessValidator;

    @Inject
    public OAuth2ResourceAccess(OAuth2AccessTokenAccessValidator accessValidator) {
        this.accessValidator = accessValidator;
    }

    /**
     * The returned Result and all reporting side effects come entirely from the delegate; nothing
     * is checked or added here.
     */
    public Result<OAuth2AccessInfo, OAuth2ValidationResult> validateAccess(HttpServletRequest request) {
        return accessValidator.validateAccess(request);
    }

}
