/*
 * Contract for a configurable token-exchange rule, bound to its configuration class through
 * @LogicForConfig. Applicability and issuance are split: canHandle answers from the grant request
 * alone, while issueAccessToken also receives the client and its authentication.
 */
package com.taldezo.iam.oauth2.domain.model.tokenexchange.rules;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.OAuth2TokenExchangeRuleConfig;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.OAuth2TokenExchangeErrorResponse;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.OAuth2TokenExchangeGrantAccessToken;

@LogicForConfig(OAuth2TokenExchangeRuleConfig.class)
public interface OAuth2TokenExchangeRule {

    /**
     * Decides from the grant request only, without any client or authentication data, whether this
     * rule applies.
     */
    boolean canHandle(OAuth2TokenExchangeGrantRequest grantRequest);

    /**
     * Failures come back as a token-exchange error response inside the Result rather than as an
     * exception.
     */
    Result<OAuth2TokenExchangeGrantAccessToken, OAuth2TokenExchangeErrorResponse> issueAccessToken(
        OAuth2Client client,
        OAuth2ClientAuthentication clientAuthentication,
        OAuth2TokenExchangeGrantRequest grantRequest
    );
}
