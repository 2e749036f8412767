/*
 * Contract for a configurable yes/no test over a token-exchange grant request, bound to its
 * configuration class through @LogicForConfig.
 */
package com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.condition;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.condition.OAuth2TokenExchangeRuleConditionConfig;

@LogicForConfig(OAuth2TokenExchangeRuleConditionConfig.class)
public interface OAuth2TokenExchangeRuleCondition {

    boolean matches(OAuth2TokenExchangeGrantRequest grantRequest);
}
