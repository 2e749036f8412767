/*
 * Defines validation of an OpenID Connect authentication request, returning either the validated
 * attributes or an authorization error result inside a Result.
 */
package com.taldezo.iam.oauth2.domain.service.codegrant;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.oauth2.domain.model.AuthorizationErrorResult;
import com.taldezo.iam.oauth2.domain.model.codegrant.OpenIdConnectAuthenticationRequest;
import com.taldezo.iam.oauth2.domain.model.codegrant.OpenIdConnectAuthenticationRequestAttributes;

public interface OpenIdConnectAuthenticationCodeRequestValidator {

    Result<OpenIdConnectAuthenticationRequestAttributes, AuthorizationErrorResult> validate(
            OpenIdConnectAuthenticationRequest request);

}
