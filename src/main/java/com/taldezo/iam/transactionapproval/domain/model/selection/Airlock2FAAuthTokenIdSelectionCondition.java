/*
 * Decides whether a flow condition holds by checking the current flow's token id attribute.
 * isFulfilled asks extractAuthTokenId for the id. That method fetches the attribute service from
 * its provider and looks up an AuthTokenIdAttribute. A found id is then handed to the coder, and
 * the condition holds only if decoding yields a value. When no attribute exists, the answer comes
 * from the nested settings object, whose flag is copied into a field once at construction.
 */
package com.taldezo.iam.transactionapproval.domain.model.selection;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthTokenIdCoder;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.api.domain.service.FlowAttributeService;
import com.taldezo.iam.flow.shared.domain.model.attributes.AuthTokenIdAttribute;
import com.taldezo.iam.transactionapproval.application.configuration.selection.Airlock2FAAuthTokenIdSelectionConditionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@LogicForConfig(Airlock2FAAuthTokenIdSelectionConditionConfig.class)
public class Airlock2FAAuthTokenIdSelectionCondition implements FlowCondition {

    /**
     * Resolved through the provider inside extractAuthTokenId on every evaluation, not once in the
     * constructor.
     */
    @NonNull
    private final Provider<FlowAttributeService> attributes;
    @NonNull
    private final Airlock2FAAuthTokenIdCoder coder;

    /**
     * Fallback result used only when the attribute is absent. A present but undecodable id returns
     * false and never falls back to this value.
     */
    private final boolean selectableIfNoAuthTokenIdPresent;

    @Inject
    public Airlock2FAAuthTokenIdSelectionCondition(@NonNull Provider<FlowAttributeService> attributes,
        @NonNull Airlock2FAAuthTokenIdCoder coder, Airlock2FAAuthTokenIdSelectionConditionSettings settings) {
        this.attributes = attributes;
        this.coder = coder;
        this.selectableIfNoAuthTokenIdPresent = settings.isSelectableIfNoAuthTokenIdPresent();
    }

    @RequiredArgsConstructor
    @Getter
    public static final class Airlock2FAAuthTokenIdSelectionConditionSettings {
        private final boolean selectableIfNoAuthTokenIdPresent;
    }

    @Override
    public boolean isFulfilled() {
        Optional<String> authTokenId = extractAuthTokenId();
        if (authTokenId.isPresent()) {
            return coder.decode(authTokenId.get()).isPresent();
        }
        return selectableIfNoAuthTokenIdPresent;
    }

    private Optional<String> extractAuthTokenId() {
        Optional<AuthTokenIdAttribute> autTokenIdAttribute = attributes.get()
            .findAttribute(AuthTokenIdAttribute.class);
        return autTokenIdAttribute.isPresent()
                ? Optional.of(autTokenIdAttribute.get().getAuthTokenId()) : Optional.empty();
    }

    @Override
    public String displayName() {
        return "Has Airlock 2FA Auth Token ID";
    }
}
