/*
 * Defines validation of an OAuth 2.0 authorization request for the code grant, returning either
 * the validated attributes or an authorization error result inside a Result.
 */
package com.taldezo.iam.oauth2.domain.service.codegrant;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.oauth2.domain.model.AuthorizationErrorResult;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2AuthorizationRequestAttributes;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2OidcAuthorizationRequest;

public interface OAuth2AuthorizationCodeRequestValidator {

    Result<OAuth2AuthorizationRequestAttributes, AuthorizationErrorResult> validate(
            OAuth2OidcAuthorizationRequest authorizationRequest);

}
