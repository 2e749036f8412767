package com.taldezo.iam.oauth2.domain.model.authentication;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.oauth2.application.configuration.OpenIdConnectUsernameLoginHintFlowConfig;

import jakarta.inject.Inject;

/**
 * A {@link OpenIdConnectLoginHintFlowHandler} that is able to interact with usernames only. If the flow result has a
 * NOT_AUTHORIZED error and the {@link OpenIdConnectLoginHint} matches the configured regular expression, it is set as
 * the "usernameHint" in the FlowResult's additional attributes.
 */
@LogicForConfig(OpenIdConnectUsernameLoginHintFlowConfig.class)
public final class OpenIdConnectUsernameLoginHintFlowHandler implements OpenIdConnectLoginHintFlowHandler {

    private static final ELogger LOG = ELoggerFactory.getLogger(OpenIdConnectUsernameLoginHintFlowHandler.class);

    private static final String USERNAME_HINT_ADDITIONAL_ATTR_KEY = "usernameHint";

    private final OpenIdConnectUsernameLoginHintFlowConfig config;

    @Inject
    public OpenIdConnectUsernameLoginHintFlowHandler(OpenIdConnectUsernameLoginHintFlowConfig config) {
        this.config = config;
    }

    @Override
    public void beforeAccess(OpenIdConnectLoginHint loginHint) {
        // the hint is only used after access (in the afterAccess method)
    }

    @Override
    public void afterAccess(FlowResult flowResult, OpenIdConnectLoginHint loginHint) {
        // The hint only matters when the flow refused with NOT_AUTHORIZED. Any other error, or no
        // error at all, leaves the result untouched.
        if (flowResult.error().filter(e -> e.equals(GenericStepError.NOT_AUTHORIZED)).isPresent()) {
            // matches() requires the whole hint to fit the pattern. A hint that matches only
            // partly is logged at debug level and is not stored.
            if (config.getUsernamePattern().matcher(loginHint.getLoginHint()).matches()) {
                // This is the handler's only effect, since beforeAccess does nothing.
                flowResult.additionalAttributes().put(USERNAME_HINT_ADDITIONAL_ATTR_KEY, loginHint.getLoginHint());
            } else {
                LOG.debug("The requested OIDC login_hint does not match the allowed username pattern and is therefore ignored.");
            }
        }
    }
}
