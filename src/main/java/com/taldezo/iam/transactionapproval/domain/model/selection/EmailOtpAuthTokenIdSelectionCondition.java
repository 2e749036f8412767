/*
 * Answers a flow condition by testing whether the flow's token id parses as used-email info.
 * extractAuthTokenId obtains the attribute service from the provider on each call and maps a found
 * AuthTokenIdAttribute to its id string. isFulfilled then returns whether UsedEmailInfo.parse
 * yields a value. If the attribute is missing, the injected config's flag decides, so flows that
 * have no token id can be set to either pass or fail.
 */
package com.taldezo.iam.transactionapproval.domain.model.selection;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.core.misc.impl.authen.UsedEmailInfo;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.api.domain.service.FlowAttributeService;
import com.taldezo.iam.flow.shared.domain.model.attributes.AuthTokenIdAttribute;
import com.taldezo.iam.transactionapproval.application.configuration.selection.EmailOtpAuthTokenIdSelectionConditionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

@LogicForConfig(EmailOtpAuthTokenIdSelectionConditionConfig.class)
public final class EmailOtpAuthTokenIdSelectionCondition implements FlowCondition {

    private final Provider<FlowAttributeService> attributes;
    private final EmailOtpAuthTokenIdSelectionConditionConfig config;

    @Inject
    public EmailOtpAuthTokenIdSelectionCondition(Provider<FlowAttributeService> attributes, EmailOtpAuthTokenIdSelectionConditionConfig config) {
        this.attributes = attributes;
        this.config = config;
    }

    @Override
    public boolean isFulfilled() {
        Optional<String> authTokenId = extractAuthTokenId();
        if (authTokenId.isPresent()) {
            return UsedEmailInfo.parse(authTokenId.get()).isPresent();
        }
        return config.isSelectableIfNoAuthTokenIdPresent();
    }

    private Optional<String> extractAuthTokenId() {
        Optional<AuthTokenIdAttribute> autTokenIdAttribute = attributes.get().findAttribute(AuthTokenIdAttribute.class);
        // Optional.of throws NullPointerException if the attribute's id is null, so a present
        // attribute must carry a non-null id to reach the parse step.
        return autTokenIdAttribute.isPresent() ? Optional.of(autTokenIdAttribute.get().getAuthTokenId()) : Optional.empty();
    }

    @Override
    public String displayName() {
        return "Has Email OTP Auth Token ID";
    }
}
