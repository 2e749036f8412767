/*
 * Decides whether a requested response mode is accepted by mapping it to a supported mode and
 * looking that mode up in the set for the flow in question.
 */
package com.taldezo.iam.oauth2.domain.model.settings;

import com.taldezo.iam.oauth2.domain.model.OAuth2RequestedResponseMode;
import com.taldezo.iam.oauth2.domain.model.OAuth2ResponseMode;

import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.Singular;

/**
 * The response modes that the authorization server accepts in the authorization code flow and in
 * the hybrid flow. Without any, a flow accepts no response mode.
 */
@Getter
@Builder
public final class OAuth2SupportedResponseModes {

    @Singular
    private final Set<OAuth2ResponseMode> authCodeFlowResponseModes;
    @Singular
    private final Set<OAuth2ResponseMode> hybridFlowResponseModes;

    public boolean isSupportedInAuthCodeFlow(OAuth2RequestedResponseMode responseMode) {
        // A requested mode without a supported counterpart maps to an empty Optional and yields
        // false; otherwise the answer is set membership.
        return responseMode.toSupportedResponseMode().filter(authCodeFlowResponseModes::contains).isPresent();
    }

    public boolean isSupportedInHybridFlow(OAuth2RequestedResponseMode responseMode) {
        return responseMode.toSupportedResponseMode().filter(hybridFlowResponseModes::contains).isPresent();
    }
}
